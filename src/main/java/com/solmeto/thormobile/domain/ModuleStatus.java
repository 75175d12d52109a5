/*
 * Two integer codes for a module's state, Healthy and AtRisk.
 */
package com.solmeto.thormobile.domain;

public class ModuleStatus {
    public final static int Healthy = 100;
    public final static int AtRisk = 200;
}
