package com.ellatro.virtualcard;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Hex;

/**
 * Holds an AID category and the AIDs registered for it.
 */
public class AidRegistration implements Serializable {

    private static final long serialVersionUID = -3371154555165812178L;
    private String category = null;

    /**
     * Legacy storage of AIDs; converted into aidList on first use.
     */
    @Deprecated
    private byte[][] aids = null;

    private ArrayList<String> aidList = null;


    /**
     * Constructor.
     * <br>
     * @param category the category as text
     */
    public AidRegistration(String category) {
        this.category = category;
        aidList = new ArrayList<String>();
    }

    /**
     * @param aid another AID to be registered; null is ignored
     */
    public void registerAid(byte[] aid) {
        // Legacy AIDs are moved first, so AIDs added now come after them in the list.
        convertAidsToAidList();
        if (aid != null) {
            // Stored as lowercase hex, e.g. bytes {0xA0, 0x01} become "a001". A null aid is
            // skipped.
            aidList.add(new String(Hex.encodeHex(aid)));
        }
    }

    /**
     * @return the category this aid registration belongs to, or "" if none
     */
    public String getCategory() {
        if (category == null) {
            return "";
        }
        return category;
    }

    /**
     * @return a copy of the list of AIDs this object holds,
     * as lowercase hex strings.
     */
    public ArrayList<String> getAidListCopy() {
        convertAidsToAidList();
        if (aidList == null) {
            return new ArrayList<String>(0);
        }
        // Shallow clone, so callers can change the returned list without touching aidList.
        return (ArrayList<String>)aidList.clone();
    }

    @Deprecated
    private void convertAidsToAidList() {
        if (aids != null) {
            if (aidList == null) {
                aidList = new ArrayList<String>();
            }
            for (int i = 0; i < aids.length; i++) {
                byte[] aid = aids[i];
                if (aid != null && aid.length > 0) {
                    aidList.add(new String(Hex.encodeHex(aid)));
                }
            }
            // Cleared so the conversion runs at most once per object.
            aids = (byte[][])null;
        }
    }

}
