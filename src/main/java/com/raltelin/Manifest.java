package com.raltelin;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Generated from the permission declared in AndroidManifest.xml; change it there, not here.
     */
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.raltelin.permission.JPUSH_MESSAGE";
    }
}
