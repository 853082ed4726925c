/*
 * Describes a message by its kind, name and content, reported under the type "Message". The nested
 * enum maps each kind to the lowercase string that trackers send.
 */
package com.galravo.pelrano.Analytics.trackables;

public class Message implements ITrackable {

    public enum MessageType {
        Default("default"),
        Information("information"),
        Success("success"),
        Error("error");

        /**
         * The string sent for the kind, for example Error gives "error".
         */
        private final String type;
        MessageType(String type)
        {
            this.type = type;
        }
        public String getType()
        {
            return this.type;
        }
    }

    private MessageType   messageType;  // type of the message

    private String  name;     // Description of the message

    private String content; // Content of the message

    /**
     * No arguments are checked, so a null messageType only fails later, when a tracker calls
     * getMessageType().getType().
     */
    public Message(MessageType messageType, String name, String content) {
        this.messageType = messageType;
        this.name = name;
        this.content = content;
    }

    public MessageType getMessageType()
    {
        return messageType;
    }

    public String getName()
    {
        return name;
    }

    public String getContent()
    {
        return content;
    }

    @Override
    public String getType() {
        return "Message";
    }
}
