/*
 * Message extension entry in requests and responses; data holds arbitrary JSON as a generic
 * Object.
 */
package app.model;

public class MessageExtension {

    public String id;
    public String name;
    public Boolean criticalityIndicator;
    public Object data;
}
