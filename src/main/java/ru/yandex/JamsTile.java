/*
 * Parses one vector jams response into a tile: the XML parser feeds element starts, attributes and
 * text, and two state fields decide how each is read. Meta values set the snapshot time and the
 * retry and expiry intervals, informer elements become JamInformer entries, and the text of each
 * track element becomes a JamTrack of projected points. The bounds, zoom and load time set in the
 * constructor let the overlay test coverage, expiry and retry timing.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Utils;

public final class JamsTile extends XmlHandler {

    /**
     * Incremented by each constructor call, giving tiles increasing ids.
     */
    private static int tileCounter;
    public final int tileX;
    public final int tileY;
    public final int tileWidth;
    public final int tileHeight;
    public byte      zoom;
    public int      jamsExpiry;
    public long     loadTime;
    /**
     * -1 means no error; onTileLoaded rejects tiles where the response set anything else.
     */
    public int      errorCode   = -1;
    public final int tileId;
    public JamTrack[]   tracks;
    public JamInformer[] informers;
    public int      trackCount;
    public int      informerCount;
    public JamsMeta meta;
    /**
     * In milliseconds; 0 until next_update is parsed.
     */
    private int     retryTimeout;
    /**
     * Tells onText how to read the next text, e.g. 3 for time, 4 for next_update, 6 for
     * jams_expire_in, 9 for track coordinates; reset to 0 at every attributes callback and after
     * every text.
     */
    private int     parseState;
    /**
     * Section being parsed: 1 in meta, 2 in tracks, 8 in jam_informers, 0 otherwise; once 2 is
     * reached, only track elements are handled.
     */
    private int     sectionState;
    /**
     * Attributes of the current track element, kept until its coordinate text arrives in onText.
     */
    private int     styleId;
    private float   avgSpeed;
    private int     streetCategory;
    /**
     * Starts equal to loadTime and takes the time value once that is parsed.
     */
    private long    metaTime;

    public JamsTile(int zoom, int x, int y, int w, int h) {
        this.zoom = (byte)zoom;
        this.tileX = x;
        this.tileY = y;
        this.tileWidth = w;
        this.tileHeight = h;
        this.tileId = tileCounter++;
        // Initial capacities; both arrays double when full.
        this.tracks = new JamTrack[50];
        this.informers = new JamInformer[20];
        this.metaTime = this.loadTime = System.currentTimeMillis();
    }

    @Override
    public void onElementStart(String tag) {
        if(tag.equals("meta")) {
            this.sectionState = 0;
            // The meta object receives whatever value metaTime holds at this point.
            this.meta = new JamsMeta(this.metaTime);
        } else if(tag.equals("jam_informers")) {
            this.sectionState = 0;
        }

    }

    @Override
    public void onElementAttributes(String tag, AttributeMap attributes) {
        this.parseState = 0;
        // After tracks begins, every non-track element is ignored.
        if(this.sectionState != 2) {
            if(tag.equals("tracks")) {
                this.sectionState = 2;
                this.parseState = 2;
            } else if(tag.equals("tjam_tracks")) {
                // An empty or missing error attribute means no error; an unparsable one leaves
                // errorCode unchanged.
                try {
                    String error = attributes.getValue("error");
                    if(error == null || error.trim().length() <= 0) {
                        this.errorCode = -1;
                    } else {
                        this.errorCode = Integer.parseInt(error);
                    }
                } catch (Exception e) {
                    ;
                }
            } else if(tag.equals("meta")) {
                this.sectionState = 1;
                this.parseState = 1;
            } else if(this.sectionState == 1) {
                if(tag.equals("time")) {
                    this.parseState = 3;
                } else if(tag.equals("next_update")) {
                    this.parseState = 4;
                } else if(tag.equals("informer_expire_in")) {
                    this.parseState = 5;
                } else if(tag.equals("jams_expire_in")) {
                    this.parseState = 6;
                } else if(tag.equals("retry_timeout")) {
                    this.parseState = 7;
                } else if(tag.equals("jam_informers")) {
                    this.sectionState = 8;
                    this.parseState = 8;
                }
            } else if(this.sectionState == 8 && tag.equals("informer")) {
                try {
                    double lat = Double.parseDouble(attributes.getValue("lat"));
                    double lon = Double.parseDouble(attributes.getValue("lon"));
                    int value = Integer.parseInt(attributes.getValue("value"));
                    String color = attributes.getValue("color");
                    JamInformer informer = new JamInformer(lat, lon, value, color);
                    if(this.informerCount >= this.informers.length) {
                        JamInformer[] grown = new JamInformer[this.informers.length << 1];
                        System.arraycopy(this.informers, 0, grown, 0, this.informers.length);
                        this.informers = grown;
                    }

                    this.informers[this.informerCount] = informer;
                    ++this.informerCount;
                } catch (Exception e) {
                    ;
                }
            }
        } else if(tag.equals("track")) {
            this.parseState = 9;
            try {
                this.styleId = Integer.parseInt(attributes.getValue("style_id"));
            } catch (Exception e) {
                ;
            }

            // Missing, empty or unparsable avg_speed becomes -1, and street_category falls back to
            // 1 the same way; a bad style_id keeps the previous track's value.
            String speed = attributes.getValue("avg_speed");
            if(speed != null && !speed.equals("")) {
                try {
                    this.avgSpeed = Float.parseFloat(speed);
                } catch (NumberFormatException e) {
                    this.avgSpeed = -1.0F;
                }
            } else {
                this.avgSpeed = -1.0F;
            }

            String category = attributes.getValue("street_category");
            if(category != null && !category.equals("")) {
                try {
                    this.streetCategory = Integer.parseInt(category);
                } catch (NumberFormatException e) {
                    this.streetCategory = 1;
                }
            } else {
                this.streetCategory = 1;
            }
        }

    }

    @Override
    public void onText(char[] data, int len) {
        // Track text isn't turned into a String; its chars are parsed in place.
        String s = this.parseState != 9?new String(data, 0, len):null;
        switch(this.parseState) {
        case 3:
            // Not guarded: a malformed time escapes onText, and the catch in onFinishDownload then
            // treats the response as failed.
            this.metaTime = Long.parseLong(s);
            break;
        case 4:
            try {
                // Seconds to milliseconds; unparsable text gives 120000 ms.
                this.retryTimeout = Integer.parseInt(s) * 1000;
            } catch (Exception e) {
                this.retryTimeout = 120000;
            }
            break;
        case 5:
            try {
                Integer.parseInt(s);
            } catch (Exception e) {
                ;
            }
            break;
        case 6:
            try {
                // Also seconds; unparsable text gives 600000 ms.
                this.jamsExpiry = Integer.parseInt(s) * 1000;
            } catch (Exception e) {
                this.jamsExpiry = 600000;
            }
            break;
        case 7:
            try {
                Integer.parseInt(s);
            } catch (Exception e) {
                ;
            }
            break;
        case 8:
        default:
            break;
        case 9:
            try {
                Thread.yield();
                // len / 7 is only the initial capacity; JamTrack grows its array as needed.
                JamTrack track = new JamTrack(this.styleId, this.avgSpeed, this.streetCategory, len / 7);
                GeoPoint point = new GeoPoint();
                int lastSpace = 0;
                boolean hasLat = false;

                // space-separated "lat lon lat lon ..." pairs
                for(int i = 0; i <= len; ++i) {
                    // A value ends at each space (code 32) or, past the end, when characters
                    // follow the last space: "55.7 37.6" (len 9) parses 0 to 4 as lat at i=4, then
                    // 5 to 9 as lon at i=9 and adds the point; a trailing space leaves nothing to
                    // parse at the end.
                    if(i < len ? data[i] == 32 : lastSpace < len) {
                        double d = Utils.parseDouble(data, lastSpace, i);
                        // Values alternate lat then lon; a point is added only once its lon is
                        // read, so an odd trailing value is dropped.
                        if(hasLat) {
                            point.setLon(d);
                            track.addPoint(point);
                            hasLat = false;
                        } else {
                            point.setLat(d);
                            hasLat = true;
                        }

                        lastSpace = i + 1;
                    }
                }

                if(this.trackCount >= this.tracks.length) {
                    JamTrack[] t = new JamTrack[this.tracks.length << 1];
                    System.arraycopy(this.tracks, 0, t, 0, this.tracks.length);
                    this.tracks = t;
                }

                // Clears the Point that addPoint passed to the projection; the track takes no more
                // points after this.
                track.origin = null;
                this.tracks[this.trackCount] = track;
                ++this.trackCount;
            } catch (Throwable e) {
                ;
            }
            break;
        }

        // Text is consumed once; further text before the next element's attributes is ignored.
        this.parseState = 0;
    }

    /**
     * Due once retryTimeout ms have passed since construction.
     */
    boolean isRetryDue() {
        return System.currentTimeMillis() > this.loadTime + (long)this.retryTimeout;
    }

    /**
     * Expired once jamsExpiry ms have passed since construction.
     */
    boolean isExpired() {
        return System.currentTimeMillis() > this.loadTime + (long)this.jamsExpiry;
    }
}
