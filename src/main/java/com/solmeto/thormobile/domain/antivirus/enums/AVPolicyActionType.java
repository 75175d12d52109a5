/*
 * Integer codes for a policy action: exclude, quarantine or delete.
 */
package com.solmeto.thormobile.domain.antivirus.enums;

public class AVPolicyActionType {
    public final static int Exclusion = 100;
    public final static int Quarantine = 200;
    public final static int Delete = 300;
}
