// Stand-in for ShareSDK's Platform (a sharing target); the stand-in never creates one.
package cn.sharesdk.framework;

public abstract class Platform {
    public abstract String getName();
}
