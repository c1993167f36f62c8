/*
 * Plain holder for one push message. Callers fill it, and PushDao stores it and sets messageId
 * from the new row. toString covers every field and supplies the text of the insert log line.
 */
package app.push;

import java.util.Date;

public final class PushMessage {

  // stays -1 until the message has been inserted
  public long messageId = -1;

  public String title;

  public Date sentTime;

  public String tagNo;

  public String tag;

  public String content;

  @Override
  public String toString() {
    return "PushMessage{"
        + "id="
        + messageId
        + ", title='"
        + title
        + '\''
        + ", sentTime="
        + sentTime
        + ", tagNo='"
        + tagNo
        + '\''
        + ", tag='"
        + tag
        + '\''
        + ", content='"
        + content
        + '\''
        + '}';
  }
}
