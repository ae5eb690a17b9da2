/*
 * Stand-in for the WeChat SDK, old package com.tencent.mm.sdk (the opensdk served here has
 * another package): the message to share: its
 * media object, title, description and thumbnail bytes.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

    /** What a message carries: a web page or an image. */
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;
}
