/*
 * Keeps a list of AudioItems with a current index and, in shuffle mode, a separate play order of
 * item indices, and moves through them with advance and previous according to the shuffle and
 * repeat modes. Item indices and play-order positions differ only while shuffled: positionOf and
 * indexAt convert between them, and every move is worked out in positions. PlaylistBuilder makes a
 * list straight from resource arrays; PlaylistExpander does the same but replaces each FEED entry
 * with its RSS episodes; PlaylistFile saves and restores a whole list, its state included, as
 * JSON.
 */
package com.brilaRia.aghani.hazina.music;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with its current track and its shuffle and repeat modes.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceMode { MANUAL }

    public String id;
    public String name;
    /** Asset folder: an ASSET track is opened as folder + "/" + uri. */
    public String folder;
    /** The screen that built the list. */
    public String activityClassName;
    /** Metadata the managers carry over into an expanded list. */
    public String description;
    public String author;
    public String category;
    public String artwork;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no track: either before the first advance, on an empty list, or after OFF mode ran
     * past the end.
     */
    private int currentIndex = -1;
    /** Play order of one shuffled round (item indices), or null before the first shuffle. */
    private int[] order;

    /**
     * Package-private, so outside code obtains lists only from the builder, the expander or a
     * saved file.
     */
    Playlist(String id, String name, String folder) {
        this.id = id;
        this.name = name;
        this.folder = folder;
    }

    /** No state to verify: the screens call it before comparing with the service's list. */
    public static void verifyState() {
    }

    /** True when any of the entries is a podcast feed, which the manager must expand. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < files.length; i++) {
            // Only the first files.length types are read, so types must be at least as long as
            // files, and every type must name a TrackType or valueOf throws
            // IllegalArgumentException.
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** Null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 = none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // The index is not range checked; any int is stored, and getCurrentItem then returns null
        // for an invalid one.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // An invalid currentIndex never counts as current, not even -1 compared against -1.
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of the first item that matches, -1 if none. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // matches decides what counts as the same item, so when several items match, the first
            // one wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item that
            // has no uri.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist (same id), whatever its tracks and state. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** Equal in content and in state. */
    public boolean isIdentical(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) object;
        // description, author, category, artwork and activityClassName are not compared.
        if (!TextUtils.equals(id, other.id) || !TextUtils.equals(name, other.name)
                || !TextUtils.equals(folder, other.folder) || shuffleMode != other.shuffleMode
                || repeatMode != other.repeatMode || playbackState != other.playbackState
                || currentIndex != other.currentIndex || !Arrays.equals(order, other.order)
                || items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same object or the same shuffle order, so shuffling one copy is enough. */
    public boolean hasSameOrder(Playlist other) {
        // Two lists that were never shuffled both have a null order, so they count as having the
        // same order.
        return this == other || (other != null && Arrays.equals(order, other.order));
    }

    /** A new shuffled order that starts with the current track. */
    public void shuffle() {
        shuffle(currentIndex);
    }

    /**
     * Example: with items 0 to 4 and first 2, a shuffle of 3,2,0,4,1 becomes 2,3,0,4,1. An invalid
     * first, such as -1, leaves the shuffle as it is.
     */
    private void shuffle(int first) {
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indices.add(i);
        }
        Collections.shuffle(indices);
        if (isValidIndex(first)) {
            // Integer.valueOf selects remove(Object), which removes the value first; remove(int)
            // would remove whatever sits at that position.
            indices.remove(Integer.valueOf(first));
            indices.add(0, first);
        }
        order = new int[indices.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
    }

    private boolean isShuffled() {
        // An order whose length no longer matches the item count is ignored, so plain indices are
        // used until shuffle runs again.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size();
    }

    /** Position of an item index in the play order (-1 stays -1). */
    private int positionOf(int index) {
        if (!isShuffled()) {
            return index;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        // position must lie in 0 to size-1; advance and previous only pass positions in that
        // range.
        return isShuffled() ? order[position] : position;
    }

    /**
     * Moves to the next track of the play order. ONE_TRACK stays on the current track, ALL_TRACKS
     * wraps (a new shuffled round when shuffling), OFF ends after the last track: index -1. From -1
     * it moves to the first track.
     */
    public void advance(AdvanceMode mode) {
        int size = items.size();
        // ONE_TRACK holds only while a track is current; from -1 the list moves on as in the other
        // modes.
        if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // The order is built on the first move in shuffle mode and puts the current track first,
        // so the move goes to the second entry.
        if (shuffleMode == ShuffleMode.SHUFFLE && !isShuffled()) {
            shuffle();
        }
        // positionOf(-1) is -1 in both modes, so moving from no track gives position 0, the first
        // of the play order.
        int position = positionOf(currentIndex) + 1;
        if (position >= size) {
            // Example: with 3 items in OFF mode and the current track at position 2, position 3 is
            // not below 3, so the list ends at -1.
            if (repeatMode != RepeatMode.ALL_TRACKS || size == 0) {
                currentIndex = -1;
                return;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // shuffle(-1) starts the new round with an unconstrained order, so the track just
                // played may come first again.
                shuffle(-1);
            }
            position = 0;
        }
        currentIndex = indexAt(position);
    }

    /**
     * Moves back one track of the play order; before the first it wraps with ALL_TRACKS and stays
     * on the first otherwise. From -1 (ended) it moves to the last track.
     */
    public void previous() {
        int size = items.size();
        if (size == 0) {
            return;
        }
        int position = positionOf(currentIndex);
        // Example: with 3 items and the list ended at -1, position becomes 3 - 1 = 2, the last
        // track. From position 0 it becomes -1, which is handled below.
        position = (position < 0 ? size : position) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? size - 1 : 0;
        }
        currentIndex = indexAt(position);
    }

    /**
     * Takes entry i of each parallel array; a type name that is not a TrackType makes valueOf
     * throw IllegalArgumentException.
     */
    private static AudioItem newItem(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        return new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i]));
    }

    /**
     * Builds a screen's list from its four parallel resource arrays. The id is the screen's
     * "<screen>/playlist_N"; build() uses it as id, name and asset folder.
     */
    public static class PlaylistBuilder {
        public String id;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        /**
         * Items are appended to those already in the builder, so calling this twice collects both
         * sets.
         */
        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            String[] fileArray = resources.getStringArray(files);
            String[] titleArray = resources.getStringArray(titles);
            String[] descriptionArray = resources.getStringArray(descriptions);
            String[] typeArray = resources.getStringArray(types);
            // files sets the count, so the other three arrays must be at least as long.
            for (int i = 0; i < fileArray.length; i++) {
                items.add(newItem(fileArray, titleArray, descriptionArray, typeArray, i));
            }
            return this;
        }

        /** The list starts on the first track of its play order. */
        public Playlist build() {
            Playlist playlist = new Playlist(id, id, id);
            playlist.activityClassName = activityClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The new list gets the builder's AudioItem objects themselves, so a later change to
            // one item shows in both.
            playlist.items.addAll(items);
            // In SHUFFLE mode this first advance creates the order, so the starting track is
            // random; with no items the index stays -1.
            playlist.advance(AdvanceMode.MANUAL);
            return playlist;
        }
    }

    /**
     * Used by the managers for EXPAND: builds the list from the four arrays, with every podcast feed
     * replaced by its episodes. A manager may cancel it from another thread.
     */
    public static class PlaylistExpander {
        public String description;
        public String author;
        public String category;
        public String artwork;
        public String activityClassName;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile, so a cancel made on the main thread is seen by the loops on the worker thread.
         */
        private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Reads the feeds; a feed that cannot be read fails the expansion. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(PlaylistFile.LoaderState.RUNNING);
            try {
                // The loop stops between entries once cancelled; the state then stays CANCELLED
                // and build returns null.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem item = newItem(files, titles, descriptions, types, i);
                    if (item.type == AudioItem.TrackType.FEED) {
                        // The FEED entry itself is never added, only its episodes.
                        addEpisodes(item.uri);
                    } else {
                        items.add(item);
                    }
                }
                setState(PlaylistFile.LoaderState.DONE);
            } catch (IOException e) {
                e.printStackTrace();
                setState(PlaylistFile.LoaderState.FAILED);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                setState(PlaylistFile.LoaderState.FAILED);
            }
            return this;
        }

        /** Each RSS item with an enclosure becomes a REMOTE track. */
        private void addEpisodes(String feedUri) throws IOException, XmlPullParserException {
            // The feed URL must use http or https, because the connection is cast to
            // HttpURLConnection.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUri).openConnection();
            try {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // With a null encoding, the parser takes the encoding from the document itself.
                parser.setInput(in, null);
                String title = null;
                String text = null;
                String url = null;
                // Cancellation is checked on every parser event, so it stops even a long feed part
                // way through; build then discards what was collected.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                        event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("item".equals(tag)) {
                            // The fields are reset at each item, so a title, description or
                            // enclosure from the channel or an earlier item never carries over.
                            title = text = url = null;
                        } else if ("title".equals(tag)) {
                            // nextText consumes up to the title's end tag, so that END_TAG never
                            // reaches the loop.
                            title = parser.nextText();
                        } else if ("description".equals(tag)) {
                            text = parser.nextText();
                        } else if ("enclosure".equals(tag)) {
                            url = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && url != null) {
                        items.add(new AudioItem(url, title, text, AudioItem.TrackType.REMOTE));
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** Null when the expansion failed or was cancelled. The id is also the asset folder. */
        public Playlist build() {
            if (state == PlaylistFile.LoaderState.FAILED || state == PlaylistFile.LoaderState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, id);
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.activityClassName = activityClassName;
            playlist.items.addAll(items);
            // Like PlaylistBuilder.build, this starts on the first track, always in SEQUENTIAL
            // order, since the expander sets no shuffle mode.
            playlist.advance(AdvanceMode.MANUAL);
            return playlist;
        }

        /** A cancel wins over any later state. */
        private synchronized void setState(PlaylistFile.LoaderState newState) {
            if (state != PlaylistFile.LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Cancelling before expand starts makes expand skip every entry and build return null,
         * because setState never replaces CANCELLED.
         */
        public synchronized void cancel() {
            state = PlaylistFile.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.LoaderState.CANCELLED;
        }

        /** Not started yet. */
        public boolean isPending() {
            return state == PlaylistFile.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.LoaderState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files. The managers set state to CANCELLED
     * from another thread.
     */
    public static class PlaylistFile {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** Save time, in ms. */
        public long timestamp;
        private Playlist playlist;
        /**
         * Holds the parsed file between open and readPlaylist, so readPlaylist needs an open that
         * succeeded first, or json is null.
         */
        private JSONObject json;

        /** A reader. */
        public PlaylistFile() {
        }

        /** A writer. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its save time; a missing file throws FileNotFoundException. */
        public void open(Context context, String fileName) throws IOException {
            // A loader that was cancelled before open reads nothing and leaves json null.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // The whole file is read before parsing, so it must hold one JSON object with a
                // numeric timestamp, or open fails.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // JSON errors are rethrown as IOException, so callers catch a single type; a
                // FileNotFoundException from openFileInput passes through unchanged.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // A cancel that arrived during the read keeps CANCELLED instead of being replaced by
            // DONE.
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /** The playlist of the file open() read. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Text fields fall back to null when absent, but shuffleMode, repeatMode,
                // playbackState, currentIndex, items and each item's type are required and throw
                // when missing.
                Playlist p = new Playlist(json.optString("id", null), json.optString("name", null),
                        json.optString("folder", null));
                p.activityClassName = json.optString("activityClassName", null);
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.category = json.optString("category", null);
                p.artwork = json.optString("artwork", null);
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
                p.currentIndex = json.getInt("currentIndex");
                // order is optional and is absent when the saved list had never been shuffled.
                JSONArray order = json.optJSONArray("order");
                if (order != null) {
                    p.order = new int[order.length()];
                    for (int i = 0; i < p.order.length; i++) {
                        p.order[i] = order.getInt(i);
                    }
                }
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("type")));
                    // artist, album and year are restored separately, because the AudioItem
                    // constructor takes only uri, title, description and type.
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    p.items.add(item);
                }
                return p;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist under fileName with the save time. */
        public void write(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // The same timestamp goes into the field and the file, so loadPlaylist's age check
                // measures from this moment.
                timestamp = System.currentTimeMillis();
                JSONObject o = new JSONObject();
                o.put("timestamp", timestamp);
                // put with a null value removes the key, so unset strings are left out of the file
                // and read back as null.
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("folder", playlist.folder);
                o.put("activityClassName", playlist.activityClassName);
                o.put("description", playlist.description);
                o.put("author", playlist.author);
                o.put("category", playlist.category);
                o.put("artwork", playlist.artwork);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("playbackState", playlist.playbackState.name());
                o.put("currentIndex", playlist.currentIndex);
                // order is written only when present, which matches the optional read.
                if (playlist.order != null) {
                    JSONArray order = new JSONArray();
                    for (int index : playlist.order) {
                        order.put(index);
                    }
                    o.put("order", order);
                }
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("type", item.type.name());
                    items.put(entry);
                }
                o.put("items", items);
                // The JSON is fully built before the file is opened, so a JSON error leaves any
                // earlier file untouched; MODE_PRIVATE then replaces it.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // As in open, a cancel made during the write keeps CANCELLED instead of DONE.
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Not started yet. */
        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
