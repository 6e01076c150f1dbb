/*
 * Shows a popup dialog described by a config string. parseConfig fills the labels, body text,
 * media types, image and music locations and a vibration time, and show then uses them. show loads
 * the image and music only from resources bundled under /paopic that srcurl.set lists. For any
 * other URL it asks keyHandler for it and returns false, so show must be called again for the
 * popup to appear. Otherwise it vibrates, starts the music and lays out the picture beside the
 * text above two buttons, which handleSelection answers.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class PopupCard implements ItemListener {
    private String actionUrl;       // 点击详情
    private String detailLabel;
    private String cancelLabel;
    private String bodyText;

    protected String imageUrl;
    /**
     * Read from the config string, or replaced by the fallback prompt image's getWidth2() value;
     * show uses it to narrow the text column.
     */
    private int imageHeight;
    /**
     * Stays null until show builds it from a bundled resource; while it is null, show falls back
     * to the prompt picture.
     */
    ImageItem image;
    protected String imageMime;

    protected String musicUrl;
    protected String musicMime;

    private int vibrateMillis;
    /**
     * Created at most once by show and closed by releaseMusic; a non-null player stops show from
     * loading another.
     */
    protected Player musicPlayer;
    /**
     * Slots hold the picture, the body text, the detail button and the cancel button, in that
     * order.
     */
    private ListItem[] items;
    private final NetworkTask host;

    /**
     * These defaults stay in force for any field that parseConfig finds with zero length.
     */
    public PopupCard(final NetworkTask host) {
        this.host = host;
        this.actionUrl = "";
        this.detailLabel = "查看详情";
        this.cancelLabel = "取消";
        this.bodyText = "m";
        this.imageUrl = "";
        this.musicUrl = "";
        this.musicMime = "audio/midi";
        this.items = new ListItem[4];
    }

    public final boolean show() {
        byte[] data;
        // Once a picture is loaded, later calls skip this whole block.
        if (this.imageUrl.length() > 0 && this.image == null) {
            // Screens narrower than 170 drop the picture by clearing its URL, so no load is tried
            // again.
            if (WinduMIDlet.instance.screenWidth < 170) {
                this.imageUrl = "";
            } else if (WinduMIDlet.instance.keyHandler != null) {
                // resources not listed in srcurl.set are not bundled and must be fetched first
                if (WinduMIDlet.instance.readResourceText("/paopic/srcurl.set").indexOf(this.imageUrl.substring(this.imageUrl.indexOf("http") + 7)) < 0) {
                    // A resource that is not bundled is requested and false is returned, leaving
                    // every field unchanged for the next call.
                    WinduMIDlet.instance.keyHandler.request(this.imageUrl, 2, false);
                    return false;
                }
                data = WinduMIDlet.instance.readResourceBytes("/paopic" + this.imageUrl.substring(this.imageUrl.lastIndexOf(47)));
                // Empty data leaves image null, and a decoded but empty ImageItem is thrown away.
                // Either way imageUrl is cleared below, so no load is tried again.
                if (data.length > 0) {
                    try {
                        this.image = new ImageItem(data, this.imageMime, "");
                        if (this.image.isEmpty()) {
                            this.image = null;
                        }
                    } catch (Exception e) {
                    }
                }
                if (this.image == null) {
                    this.imageUrl = "";
                }
            }
        }
        // Music follows the same bundled-or-request rule as the picture, passing 1 to request
        // instead of 2.
        if (this.musicUrl.length() > 0 && this.musicPlayer == null) {
            // On narrow screens the host job's musicUrl is cleared, while this card's own musicUrl
            // keeps its value.
            if (WinduMIDlet.instance.screenWidth < 170) {
                this.musicPlayer = null;
                this.host.currentJob.musicUrl = "";
            } else if (WinduMIDlet.instance.keyHandler != null) {
                if (WinduMIDlet.instance.readResourceText("/paopic/srcurl.set").indexOf(this.musicUrl.substring(this.musicUrl.indexOf("http") + 7)) < 0) {
                    WinduMIDlet.instance.keyHandler.request(this.musicUrl, 1, false);
                    return false;
                }
                final String path = "/paopic" + this.musicUrl.substring(this.musicUrl.lastIndexOf(47));
                InputStream stream = null;
                try {
                    stream = this.getClass().getResourceAsStream(path);
                    this.musicPlayer = Manager.createPlayer(stream, this.musicMime);
                } catch (Exception e) {
                    // The stream is closed only when player creation fails; on success it is left
                    // open for the player.
                    e.printStackTrace();
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception ex) {
                        }
                    }
                }
                if (this.musicPlayer == null) {
                    this.host.currentJob.musicUrl = "";
                }
            }
        }
        if (this.vibrateMillis > 0) {
            try {
                WinduMIDlet.instance.getDisplay().vibrate(this.vibrateMillis);
            } catch (Exception e) {
            }
        }
        if (this.musicPlayer != null) {
            try {
                this.musicPlayer.start();
            } catch (Exception e) {
            }
        }
        // Each successful show builds a new MenuCanvas and replaces the current dialog.
        WinduMIDlet.instance.dialog = new MenuCanvas(WinduMIDlet.instance.canvas, null);
        if (this.image == null) {
            // With no loaded picture, the bundled prompt image fills slot 0, and its getWidth2()
            // value replaces imageHeight for the width calculation below.
            if ((data = WinduMIDlet.instance.readResourceBytes("/bypic/prompt.png")).length > 0) {
                this.items[0] = new ImageItem(data, "image/gif", "");
            }
            this.imageHeight = this.items[0].getWidth2();
        } else {
            this.items[0] = this.image;
        }
        final Font font = UiResources.fonts[WinduMIDlet.instance.settings.themeIndex];
        // The text column gets what remains of 200 after the picture and a 20 margin, e.g.
        // imageHeight 40 gives 140.
        final int textWidth = 200 - (this.imageHeight + 20);
        final String bodyText = this.bodyText;
        font.getHeight();
        this.items[1] = new TextLabel(bodyText, font, textWidth);
        // layoutItems is called twice: first for the picture-and-text row, then for the button
        // row.
        WinduMIDlet.instance.dialog.layoutItems(new ListItem[]{new SplitPane(this.items[0], this.items[1])}, 0);
        if (this.actionUrl != null && this.actionUrl.length() > 0) {
            // The action code carries the choice into handleSelection: "BURL" followed by the URL
            // opens that URL, and "BNOK" issues an OK command.
            this.items[2] = new CommandButton(this.detailLabel, 16777215, font, 52, 0, "BURL" + this.actionUrl);
        } else {
            this.items[2] = new CommandButton(this.detailLabel, 16777215, font, 52, 0, "BNOK");
        }
        this.items[2].setCallback(this);
        if (this.cancelLabel != null && this.cancelLabel.length() > 0) {
            this.items[3] = new CommandButton(this.cancelLabel, 16777215, font, 52, 0, "BNCL");
            this.items[3].setCallback(this);
        } else {
            this.items[3] = new CommandButton(this.cancelLabel, 16777215, font, 52, 0, "BNCL");
            this.items[3].setCallback(this);
        }
        WinduMIDlet.instance.dialog.layoutItems(new ListItem[]{this.items[2], this.items[3]}, 0);
        WinduMIDlet.instance.dialog.open(0, true);
        WinduMIDlet.instance.dialog.start();
        // For a host of type 2, keyHandler is dropped once the popup shows, so media loading in
        // show is skipped while it stays null.
        if (this.host.type == 2) {
            WinduMIDlet.instance.keyHandler = null;
        }
        return true;
    }

    /**
     * Returns false for null input or for any parse or substring failure; fields set before the
     * failure keep their new values. The field widths in hex digits are 3 for the action, 2 for
     * the detail label, 3 for an unused field, 2 for the cancel label and 3 for the body, and each
     * is followed by that many characters.
     */
    public final boolean parseConfig(final String s) {
        if (s == null) {
            return false;
        }
        try {
            // fields are length-prefixed with hex lengths; skipped fields are still parsed to validate the format
            final int actionLength;
            if ((actionLength = Integer.parseInt(s.substring(0, 3), 16)) != 0) {
                this.actionUrl = s.substring(3, actionLength + 3);
            }
            // Each step adds the width of the length field plus the length read. For example, an
            // action length of "00A" (10) puts the detail length at offset 13.
            int offset = actionLength + 3;
            final int detailLength;
            if ((detailLength = Integer.parseInt(s.substring(offset, offset + 2), 16)) != 0) {
                this.detailLabel = s.substring(offset + 2, offset + 2 + detailLength);
            }
            offset += 2 + detailLength;
            final int skippedLength;
            if ((skippedLength = Integer.parseInt(s.substring(offset, offset + 3), 16)) != 0) {
                s.substring(offset + 3, offset + 3 + skippedLength);
            }
            offset += 3 + skippedLength;
            final int cancelLength;
            if ((cancelLength = Integer.parseInt(s.substring(offset, offset + 2), 16)) != 0) {
                this.cancelLabel = s.substring(offset + 2, offset + 2 + cancelLength);
            }
            offset += 2 + cancelLength;
            final int bodyLength;
            if ((bodyLength = Integer.parseInt(s.substring(offset, offset + 3), 16)) != 0) {
                this.bodyText = s.substring(offset + 3, offset + 3 + bodyLength);
            }
            offset += 3 + bodyLength;
            // Thirteen characters hold three hex values of widths 1, 6 and 6, none of which is
            // kept.
            Integer.parseInt(s.substring(offset, offset + 1), 16);
            Integer.parseInt(s.substring(offset + 1, offset + 7), 16);
            Integer.parseInt(s.substring(offset + 7, offset + 13), 16);
            offset += 13;
            // The next seven characters hold values of widths 1, 3 and 3, and only the last is
            // kept as imageHeight; for example "0000028" sets 40.
            Integer.parseInt(s.substring(offset, offset + 1), 16);
            Integer.parseInt(s.substring(offset + 1, offset + 4), 16);
            this.imageHeight = Integer.parseInt(s.substring(offset + 4, offset + 7), 16);
            offset += 7;
            final int imageMimeLength;
            if ((imageMimeLength = Integer.parseInt(s.substring(offset, offset + 2), 16)) != 0) {
                this.imageMime = s.substring(offset + 2, offset + 2 + imageMimeLength);
            }
            offset += 2 + imageMimeLength;
            final int imageUrlLength;
            if ((imageUrlLength = Integer.parseInt(s.substring(offset, offset + 3), 16)) != 0) {
                // The stored imageUrl is a fixed prefix followed by the URL in
                // RecordStorage.encodeWithLength form; show finds the URL part by searching for
                // "http".
                this.imageUrl = "0640640aimage/jpeg" + RecordStorage.encodeWithLength(s.substring(offset + 3, offset + 3 + imageUrlLength), "000");
            }
            offset += 3 + imageUrlLength;
            Integer.parseInt(s.substring(offset, offset + 1), 16);
            offset++;
            final int musicMimeLength;
            if ((musicMimeLength = Integer.parseInt(s.substring(offset, offset + 2), 16)) != 0) {
                this.musicMime = s.substring(offset + 2, offset + 2 + musicMimeLength);
            }
            offset += 2 + musicMimeLength;
            final int musicUrlLength;
            if ((musicUrlLength = Integer.parseInt(s.substring(offset, offset + 3), 16)) != 0) {
                this.musicUrl = "0b40b40aimage/jpeg" + RecordStorage.encodeWithLength(s.substring(offset + 3, offset + 3 + musicUrlLength), "000");
            }
            offset += 3 + musicUrlLength;
            // One hex digit gives whole seconds, e.g. "3" sets 3000 ms; 0 turns vibration off in
            // show.
            this.vibrateMillis = Integer.parseInt(s.substring(offset, offset + 1), 16) * 1000;
            offset++;
            Integer.parseInt(s.substring(offset, offset + 1), 16);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Either button acts only when its state is 3. The dialog is stopped and the music released
     * before the detail button's follow-up action runs.
     */
    public final void handleSelection(final ListItem listItem) {
        if (listItem.equals(this.items[2])) {
            final CommandButton button = (CommandButton) this.items[2];
            if (button.state == 3) {
                WinduMIDlet.instance.dialog.stop(WinduMIDlet.instance.canvas);
                this.releaseMusic();
                if (button.actionCode.startsWith("BNOK")) {
                    // Command type 4 is Command.OK in MIDP, so the canvas receives an OK command
                    // that carries the button's label.
                    WinduMIDlet.instance.canvas.onCommand(new Command(button.label, 4, 0), (byte) -1);
                } else if (button.actionCode.startsWith("BURL")) {
                    final WinduMIDlet midlet = WinduMIDlet.instance;
                    // The URL is the action code minus its four-character "BURL" prefix.
                    midlet.openUrl("", button.actionCode.substring("BURL".length()), 0);
                }
            }
        } else if (listItem.equals(this.items[3])) {
            final CommandButton button = (CommandButton) this.items[3];
            if (button.state == 3) {
                WinduMIDlet.instance.dialog.stop(WinduMIDlet.instance.canvas);
                this.releaseMusic();
            }
        }
    }

    /**
     * Nulling the player after closing it lets the next show create a fresh one.
     */
    private void releaseMusic() {
        if (this.musicPlayer != null) {
            try {
                this.musicPlayer.close();
            } catch (Exception e) {
            }
            this.musicPlayer = null;
        }
    }
}
