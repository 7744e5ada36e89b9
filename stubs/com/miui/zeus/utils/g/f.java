/* Stand-in for the ad SDK's name/value pair (the SDK is not rebuilt): a() is the name, b() the value. */
package com.miui.zeus.utils.g;

public class f {
    private final String name;
    private final String value;

    public f(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String a() {
        return name;
    }

    public String b() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
