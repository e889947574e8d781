/*
 * Gson reads and writes the two constants by their server keys through @SerializedName, and key
 * and toString give those same strings, so every form goes out as "public" or "private".
 */
package flipboard.service;

import com.google.gson.annotations.SerializedName;

/**
 * Who can see a magazine. The key is the value the server sends and takes ("public"/"private"),
 * e.g. as the magazineVisibility value of editMagazine and createMagazine.
 */
public enum MagazineVisibility {
    @SerializedName("public")
    publicMagazine("public"),
    @SerializedName("private")
    privateMagazine("private");

    public final String key;

    MagazineVisibility(String key) {
        this.key = key;
    }

    /** The server key, so the value can be put into a request URL as is. */
    @Override
    public String toString() {
        return key;
    }
}
