/*
 * Three resolutions of an image URL, used for psImage and issuerImage in ChallengeResponse.
 */
package app.model;

public class ImageUrls {
    public String medium;
    public String high;
    public String extraHigh;
}
