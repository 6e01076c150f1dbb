/*
 * Builds and shows a popup described by a script string. parse fills the title, the two button
 * labels, a link type, image and audio descriptors and a delay from hex-length-prefixed fields,
 * and it must run before loadMedia. loadMedia resolves each media URL against resources bundled
 * under /paopic, or asks the bookReader to fetch it and returns false. Once media is settled, it
 * shows an Alert2 with the parsed texts, image and player. For an owner of type 2, it then drops
 * the bookReader.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class PostEntry {
    protected String imageUrl;
	protected String imageKey;
    protected String audioUrl;
    protected String audioType;
    protected Picture image;
    protected Player audioPlayer;

    /**
     * The task this entry belongs to; loadMedia reads its type and clears its item's audioUrl.
     */
    private final MediaTask owner;

    private String title,
    			subtitle,
    			detailLabel,
    			cancelLabel,
    			linkType;
    private int delay;

    public PostEntry(MediaTask owner) {
        this.owner = owner;
        // Defaults that stay in place whenever parse finds a zero-length field; audio defaults to
        // MIDI.
        title = "";
        detailLabel = "\u67e5\u770b\u8be6\u60c5";
        subtitle = "";
        cancelLabel = "\u53d6\u6d88";
        linkType = "m";
        imageUrl = "";
        audioUrl = "";
        audioType = "audio/midi";
    }

    public final boolean loadMedia() {
        // Screens narrower than 170 skip the image, and clearing imageUrl makes later calls skip
        // this branch.
        if(imageUrl.length() > 0 && image == null) {
            if(WinduMIDlet.instance.screenWidth < 170) {
                image = null;
                imageUrl = "";
            } else if(WinduMIDlet.instance.bookReader != null) {
            	int index = imageUrl.indexOf("http");
            	StringBuffer buff = new StringBuffer(16);
            	buff.append(imageUrl.substring(index + 7));
                byte[] data;
                String sourceUrl = WinduMIDlet.instance.readTextResource("/paopic/srcurl.set");
                String fileName = buff.toString();
                // When the URL is not bundled, the bookReader is asked to fetch it with kind 2,
                // and the method returns false before any alert is built.
                if(sourceUrl.indexOf(fileName) < 0) {
                    WinduMIDlet.instance.bookReader.startRequest(imageUrl, 2, false);
                    return false;
                }

                buff = new StringBuffer();
                // The resource name is /paopic plus the URL's last segment with its slash, so a
                // URL ending in /x/b.jpg gives /paopic/b.jpg.
                buff.append("/paopic").append(imageUrl.substring(imageUrl.lastIndexOf('/')));
                fileName = buff.toString();
                
                if((data = WinduMIDlet.instance.readResourceBytes(fileName)).length > 0) {
                    try {
                        image = new Picture(data, imageKey);
                        // An empty decode or a decoding exception both leave image null, and then
                        // imageUrl is cleared so the image is not tried again.
                        if(image.isEmpty()) {
                            image = null;
                        }
                    } catch (Exception ex) {
                    }
                }

                if(image == null) {
                    imageUrl = "";
                }
            }
        }

        if(audioUrl.length() > 0 && audioPlayer == null) {
            if(WinduMIDlet.instance.screenWidth < 170) {
                audioPlayer = null;
                // On narrow screens it is the owner's item that loses its audio URL.
                owner.item.audioUrl = "";
            } else if(WinduMIDlet.instance.bookReader != null) {
            	int index = audioUrl.indexOf("http");
            	StringBuffer buff = new StringBuffer(16);
            	buff.append(audioUrl.substring(index + 7));
                String sourceUrl = WinduMIDlet.instance.readTextResource("/paopic/srcurl.set");
                String fileName = buff.toString();
                if(sourceUrl.indexOf(fileName) < 0) {
                    WinduMIDlet.instance.bookReader.startRequest(audioUrl, 1, false);
                    return false;
                } else {
                    buff = new StringBuffer();
                    buff.append("/paopic").append(audioUrl.substring(audioUrl.lastIndexOf('/')));
					fileName = buff.toString();
					InputStream is = null;
					try {
			        	is = getClass().getResourceAsStream(fileName);
						// The stream goes to the player and is closed here only when player
						// creation throws.
						audioPlayer = Manager.createPlayer(is, audioType);
					} catch (Exception ex) {
						ex.printStackTrace();
						if(is != null) {
							try {
								is.close();
							} catch (Exception e) {
							}
						}
					}
                    
                    if(audioPlayer == null) {
                        owner.item.audioUrl = "";
                    }
                }
            }
        }

        // The screen manager is passed as the target for both the detail label and the cancel
        // label.
        WinduMIDlet.instance.alertBox = new Alert2(linkType, detailLabel, WinduMIDlet.instance.screenManager, cancelLabel, WinduMIDlet.instance.screenManager);
        WinduMIDlet.instance.alertBox.show(1, delay, audioPlayer, image, title, subtitle);
        // An owner of type 2 releases the bookReader once its alert is shown.
        if(owner.type == 2) {
            WinduMIDlet.instance.bookReader = null;
        }

        return true;
    }

    // Fields are prefixed by hex lengths; fields not kept are parsed and discarded.
    public final boolean parse(String scriptText) {
    	if(scriptText == null) return false;
		try {
			// For text starting 005Hello, the length is 5, the title is Hello, and the next field
			// starts at offset 8.
			int offset = 0;
			int len = Integer.parseInt(scriptText.substring(offset, offset + 3), 16);
			if(len != 0) title = scriptText.substring(3, len + 3);
			offset += 3 + len;
			len = Integer.parseInt(scriptText.substring(offset, offset + 2), 16);
			if(len != 0) detailLabel = scriptText.substring(offset + 2, offset + 2 + len);
			offset += 2 + len;
			len = Integer.parseInt(scriptText.substring(offset, offset + 3), 16);
			if(len != 0) subtitle = scriptText.substring(offset + 3, offset + 3 + len);
			offset += 3 + len;
			len = Integer.parseInt(scriptText.substring(offset, offset + 2), 16);
			if(len != 0) cancelLabel = scriptText.substring(offset + 2, offset + 2 + len);
			offset += 2 + len;
			len = Integer.parseInt(scriptText.substring(offset, offset + 3), 16);
			if(len != 0) linkType = scriptText.substring(offset + 3, offset + 3 + len);
			offset += 3 + len;
			// Twenty characters of fixed-width hex fields, of 1, 6, 6, 1, 3 and 3 digits, are
			// checked and skipped.
			Integer.parseInt(scriptText.substring(offset, ++offset), 16);
			Integer.parseInt(scriptText.substring(offset, offset += 6), 16);
			Integer.parseInt(scriptText.substring(offset, offset += 6), 16);
			Integer.parseInt(scriptText.substring(offset, ++offset), 16);
			Integer.parseInt(scriptText.substring(offset, offset += 3), 16);
			Integer.parseInt(scriptText.substring(offset, offset += 3), 16);
			len = Integer.parseInt(scriptText.substring(offset, offset += 2), 16);
			if(len != 0) imageKey = scriptText.substring(offset, offset + len);
			offset += len;
			len = Integer.parseInt(scriptText.substring(offset, offset += 3), 16);
			// The URL is stored behind a fixed prefix after passing through Storage.fill;
			// loadMedia later finds the http part inside this string.
			if(len != 0) imageUrl = "0640640aimage/jpeg" + Storage.fill(scriptText.substring(offset, offset + len), "000");
			offset += len;
			Integer.parseInt(scriptText.substring(offset, ++offset), 16);
			len = Integer.parseInt(scriptText.substring(offset, offset += 2), 16);
			if(len != 0) audioType = scriptText.substring(offset, offset + len);
			offset += len;
			len = Integer.parseInt(scriptText.substring(offset, offset += 3), 16);
			if(len != 0) audioUrl = "0b40b40aimage/jpeg" + Storage.fill(scriptText.substring(offset, offset + len), "000");
			offset += len;
	        // One hex digit times 1000, so a gives 10000, which becomes the alert's delay.
	        delay = Integer.parseInt(scriptText.substring(offset, ++offset), 16) * 1000;
	        // The next character must also be hex, but offset is not advanced and the value is
	        // unused.
	        Integer.parseInt(scriptText.substring(offset, offset + 1), 16);
			return true;
		} catch (Exception ex) {
			// Short or malformed text ends here with false, and fields set before the failure keep
			// their new values.
			ex.printStackTrace();
		}
		return false;
    }
}
