// Stand-in for Google+ Person (com.google.android.gms.plus, not served).
package com.google.android.gms.plus.model.people;

public interface Person {
    interface Image {
        String getUrl();
    }

    String getId();
    int getGender();
    String getBirthday();
    Image getImage();
    String getDisplayName();
}
