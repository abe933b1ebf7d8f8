/*
 * Stand-in for Crashlytics, which no registry serves here: a kit to hand to Fabric.with that
 * reports nothing; crashes are left to Android's own handler and log.
 */
package com.crashlytics.android;

public class Crashlytics {
}
