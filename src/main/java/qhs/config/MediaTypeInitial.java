/*
 * Holds a media type string and its extNames string, both fixed by the constructor and read
 * through getters.
 */
package qhs.config;

public class MediaTypeInitial {

    private final String type;
    private final String extNames;

    public MediaTypeInitial(String type, String extNames) {
        this.type = type;
        this.extNames = extNames;
    }

    public String getType() {
        return type;
    }

    public String getExtNames() {
        return extNames;
    }

}
