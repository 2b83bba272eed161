/*
 * Builds the configuration for the support request screen: a subject that adds the anonymous
 * user's name when one is set, and tags that describe the device, OS and app. The caller sets pid
 * and appVersion before toRequestActivityConfig, and null values are left out of the tags.
 */
package com.callalio.puzzlerpg;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import zendesk.configurations.Configuration;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Identity;
import zendesk.core.Zendesk;
import zendesk.support.request.RequestActivity;

public class GZZendeskActivityConfig {

    public String pid;

    public String appVersion;

    /**
     * Returns null unless the current identity is anonymous; instanceof is already false for null.
     */
    private AnonymousIdentity getIdentity() {
        Identity identity = Zendesk.INSTANCE.getIdentity();
        if (identity != null && identity instanceof AnonymousIdentity) {
            return (AnonymousIdentity)identity;
        } else {
            return null;
        }
    }

    public String getRequestSubject() {
        AnonymousIdentity identity = getIdentity();
        if (identity != null) {
            String name = identity.getName();
            if (name != null) {
                // For example, a name of "Player1" gives "[SBR][Android] Help - Player1".
                return "[SBR][Android] Help - "+name;
            }
        }
        return "[SBR][Android] Help";
    }

    public List<String> getTags() {
        List<String> tags = new ArrayList<>();
        tags.add("SBR");
        tags.add("android");
        // For example, SDK level 33 gives the tag "android-33".
        tags.add("android"+"-"+ Build.VERSION.SDK_INT);
        tags.add(Build.MODEL);
        tags.add(System.getProperty("os.version"));
        if (pid!=null) {
            tags.add(pid);
        }
        if (appVersion!=null) {
            tags.add(appVersion);
        }
        return tags;
    }

    /**
     * The subject and tags are read when this is called, so pid and appVersion must be set
     * beforehand.
     */
    public Configuration toRequestActivityConfig() {
        return RequestActivity.builder()
                .withRequestSubject(getRequestSubject())
                .withTags(getTags())
                .config();
    }
    public String getAppVersion() {
        return appVersion;
    }

    public String getPid() {
        return pid;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }
}
