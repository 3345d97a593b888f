/*
 * Holds the cards as three parallel lists of titles, keys and display names, filled from fixed
 * defaults, and maps the megaphone key stored in preferences to a card position. reload rebuilds
 * all three while holding the titles lock and then the cardKeys lock. The readers here lock on
 * cardKeys, so they wait for a rebuild to finish.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.Context;

import java.util.ArrayList;

public class CardCatalog
{
    /**
     * Resource ids for the card titles; entry i pairs with defaultCardKeys[i] and
     * defaultCardNames[i].
     */
    private static final int[] titleIds;
    public static ArrayList<String> titles;
    public static ArrayList<String> cardKeys;
    private static final String[] defaultCardKeys;
    private static final String[] defaultCardNames;
    public static ArrayList<String> cardNames;

    static {
        titleIds = new int[] { R.string.megaphone_fx, R.string.megaphone_profile };
        CardCatalog.titles = new ArrayList<String>();
        CardCatalog.cardKeys = new ArrayList<String>();
        defaultCardKeys = new String[] { "card_MegaphoneVoiceEffectCards", "card_MegaphoneVoiceProfileCards" };
        defaultCardNames = new String[] { "Megaphone Morph", "RapidTalk" };
        CardCatalog.cardNames = new ArrayList<String>();
    }

    /**
     * Reloads first if the catalog is empty, then returns the position whose key matches the
     * stored megaphone value, ignoring case. With no match, including a null stored value, the
     * passed index comes back unchanged. Example: a stored card_MegaphoneVoiceProfileCards gives
     * 1.
     */
    public static int findCardIndex(final Context context, int index) {

        boolean empty;
        synchronized (CardCatalog.cardKeys) {
            empty = CardCatalog.cardKeys.isEmpty();
        }
        if (empty) {
            reload(context);
        }
        final String megaphone = getMegaphone(context);
        synchronized (CardCatalog.cardKeys) {
            for (int i = 0; i < CardCatalog.cardKeys.size(); ++i) {
                try {
                    if (CardCatalog.cardKeys.get(i).equalsIgnoreCase(megaphone)) {
                        index = i;
                        break;
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return index;
    }

    public static int getCount() {
        synchronized (CardCatalog.cardKeys) {
            return CardCatalog.cardKeys.size();
        }
    }

    public static String getMegaphone(final Context context) {
        return PreferencesUtils.getMegaphone(context);
    }

    /**
     * True when the key at this position starts with card_; an out-of-range position throws inside
     * the try and yields false.
     */
    public static boolean isVoiceCardAt(final int position) {
        try {
            synchronized (CardCatalog.cardKeys) {
                return CardCatalog.cardKeys.get(position).startsWith("card_");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static void reload(final Context context) {
        synchronized (CardCatalog.titles) {
            synchronized (CardCatalog.cardKeys) {
                CardCatalog.titles.clear();
                CardCatalog.cardKeys.clear();
                CardCatalog.cardNames.clear();
                for (int i = 0; i < CardCatalog.defaultCardKeys.length; ++i) {
                    // All three adds share one try and the title lookup runs first, so a failed
                    // resource lookup skips the whole entry and the lists keep the same length.
                    try {
                        CardCatalog.titles.add(context.getResources().getString(CardCatalog.titleIds[i]));
                        CardCatalog.cardKeys.add(CardCatalog.defaultCardKeys[i]);
                        CardCatalog.cardNames.add(CardCatalog.defaultCardNames[i]);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    public static void setMegaphone(final Context context, final String megaphone) {
        PreferencesUtils.setMegaphone(context, megaphone);
    }
}
