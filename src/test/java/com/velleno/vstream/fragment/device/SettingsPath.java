package com.velleno.vstream.fragment.device;

/** The former name of SettingsJobs, for DeviceAiJobsTest until it imports SettingsJobs.* (then this file goes). */
final class SettingsPath extends SettingsJobs {

    private SettingsPath() {
    }
}
