/*
 * Integer codes for what a policy action targets: name, path or directory.
 */
package com.solmeto.thormobile.domain.antivirus.enums;

public class AVPolicyActionTargetType {
    public final static int FileName = 100;
    public final static int FilePath = 200;
    public final static int Directory = 300;
}
