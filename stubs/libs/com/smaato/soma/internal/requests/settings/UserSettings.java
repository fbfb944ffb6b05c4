// Stand-in for Smaato SOMA's UserSettings (not served).
package com.smaato.soma.internal.requests.settings;

public class UserSettings {
    public enum Gender { MALE, FEMALE }

    public void setAge(int age) { }
    public void setUserGender(Gender gender) { }
    public void setLatitude(double latitude) { }
    public void setLongitude(double longitude) { }
}
