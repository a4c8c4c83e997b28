/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
 * does not have. It answers only what PHOEventsLoader asks: the calendars list and its visible
 * flag (a calendar may be inserted, as an account's sync adds one), the events table (query
 * with "visible=1", insert, update, delete) and
 * instances/when/<begin>/<end>, where recurring events are expanded with lib-recur. Data lives
 * in an in-memory SQLite database; seed() clears it and loads stubs/data/calendar.json.
 */
package stubs.calendar;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recurrenceset.FastForwarded;
import org.dmfs.rfc5545.recurrenceset.OfRuleAndFirst;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarProviderStub extends ContentProvider {

    public static final String AUTHORITY = "com.android.calendar";
    /** Seed file, relative to the project directory. */
    public static final String DATA_FILE = "stubs/data/calendar.json";

    private static final Uri EVENTS_URI = Uri.parse("content://" + AUTHORITY + "/events");

    private static final int CALENDARS = 1;
    private static final int CALENDAR_ID = 2;
    private static final int EVENTS = 3;
    private static final int EVENT_ID = 4;
    private static final int INSTANCES_WHEN = 5;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(AUTHORITY, "calendars/#", CALENDAR_ID);
        MATCHER.addURI(AUTHORITY, "events", EVENTS);
        MATCHER.addURI(AUTHORITY, "events/#", EVENT_ID);
        MATCHER.addURI(AUTHORITY, "instances/when/#/#", INSTANCES_WHEN);
    }

    private static final String[] SCHEMA = {
        "CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, visible INTEGER NOT NULL DEFAULT 1,"
            + " calendar_access_level INTEGER, calendar_color INTEGER, sync_events INTEGER NOT NULL DEFAULT 1)",
        "CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER NOT NULL, title TEXT,"
            + " description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT,"
            + " rrule TEXT, rdate TEXT, allDay INTEGER NOT NULL DEFAULT 0, eventTimezone TEXT)",
        // Filled for each instances/when query; startDay/endDay are Julian days, minutes local.
        "CREATE TABLE instances (_id INTEGER PRIMARY KEY, event_id INTEGER, \"begin\" INTEGER,"
            + " \"end\" INTEGER, startDay INTEGER, endDay INTEGER, startMinute INTEGER, endMinute INTEGER)",
        // On events, "visible" is the visibility of the event's calendar.
        "CREATE VIEW view_events AS SELECT events.*, calendars.visible AS visible"
            + " FROM events JOIN calendars ON events.calendar_id = calendars._id",
        // Instance rows carry the event's own dtstart/dtend, as on the device.
        "CREATE VIEW view_instances AS SELECT instances._id AS _id, instances.event_id AS event_id,"
            + " instances.\"begin\" AS \"begin\", instances.\"end\" AS \"end\", startDay, endDay,"
            + " startMinute, endMinute, title, dtstart, dtend, rdate, rrule, allDay, duration,"
            + " eventLocation, description, calendar_id, eventTimezone, calendars.visible AS visible"
            + " FROM instances JOIN events ON instances.event_id = events._id"
            + " JOIN calendars ON events.calendar_id = calendars._id",
    };

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // No file name: an in-memory database, fresh for each provider instance.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case EVENTS:
                return "vnd.android.cursor.dir/event";
            case EVENT_ID:
                return "vnd.android.cursor.item/event";
            default:
                return null;
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Only calendars, events and instances/when can be queried here; calendars/# and events/#
        // throw IllegalArgumentException, whereas the device's calendar provider returns the
        // single row for those URIs.
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                return db.query("calendars", projection, selection, selectionArgs, null, null, sortOrder);
            case EVENTS:
                return db.query("view_events", projection, selection, selectionArgs, null, null, sortOrder);
            case INSTANCES_WHEN:
                long begin = Long.parseLong(uri.getPathSegments().get(2));
                long end = Long.parseLong(uri.getPathSegments().get(3));
                // Every instances query expands all events again and replaces the whole table,
                // unlike the device provider, which keeps the instances it has expanded for a
                // range and reuses them.
                fillInstances(db, begin, end);
                return db.query("view_instances", projection, selection, selectionArgs, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != EVENTS && match != CALENDARS) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // Rows go in as given: nothing checks that an event has a dtstart, a time zone, or a dtend
        // or duration, all of which the device provider rejects by throwing. A timed event with no
        // time zone is later expanded as UTC.
        long id = helper.getWritableDatabase().insertOrThrow(match == EVENTS ? "events" : "calendars", null, values);
        Uri row = ContentUris.withAppendedId(match == EVENTS ? EVENTS_URI : uri, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table;
        switch (MATCHER.match(uri)) {
            case CALENDAR_ID:
                table = "calendars";
                break;
            case EVENT_ID:
                table = "events";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        int count = helper.getWritableDatabase().update(table, values,
                byId(selection), withId(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only a single event can be deleted here, and its row goes at once. The device provider
        // also deletes by selection, and when the caller is not a sync adapter it only marks the
        // event deleted until a sync removes it.
        if (MATCHER.match(uri) != EVENT_ID) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        int count = helper.getWritableDatabase().delete("events", byId(selection), withId(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    private static String byId(String selection) {
        return selection == null || selection.isEmpty() ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] withId(Uri uri, String[] selectionArgs) {
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    // ---- instances ----

    /**
     * Replaces the instances table with the occurrences overlapping [begin, end], inserted in
     * start order (rows sharing a startDay then come out by start time).
     */
    private void fillInstances(SQLiteDatabase db, long begin, long end) {
        ZoneId local = ZoneId.systemDefault();
        List<long[]> found = new ArrayList<>();
        db.beginTransaction();
        try {
            db.delete("instances", null, null);
            try (Cursor c = db.query("events", new String[] {"_id", "dtstart", "dtend", "duration",
                    "rrule", "allDay", "eventTimezone"}, null, null, null, null, null)) {
                while (c.moveToNext()) {
                    long id = c.getLong(0);
                    long dtstart = c.getLong(1);
                    Long dtend = c.isNull(2) ? null : c.getLong(2);
                    String duration = c.getString(3);
                    String rrule = c.getString(4);
                    boolean allDay = c.getInt(5) != 0;
                    String tz = c.getString(6);
                    if (allDay) {
                        expandAllDay(found, id, dtstart, dtend, duration, rrule, begin, end, local);
                    } else {
                        expandTimed(found, id, dtstart, dtend, duration, rrule, tz, begin, end);
                    }
                }
            }
            found.sort(Comparator.comparingLong((long[] row) -> row[1]).thenComparingLong(row -> row[0]));
            for (long[] row : found) {
                addInstance(db, row[0], row[1], row[2], local);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void expandTimed(List<long[]> found, long id, long dtstart, Long dtend, String duration,
            String rrule, String tz, long begin, long end) {
        long length = rrule == null && dtend != null ? dtend - dtstart
                : duration != null ? durationSeconds(duration) * 1000L
                : dtend != null ? dtend - dtstart : 0;
        if (rrule == null) {
            if (dtstart <= end && dtstart + length >= begin) {
                found.add(new long[] {id, dtstart, dtstart + length});
            }
            return;
        }
        TimeZone zone = TimeZone.getTimeZone(tz == null ? "UTC" : tz);
        DateTime first = new DateTime(zone, dtstart);
        DateTime from = new DateTime(zone, begin - length);
        for (DateTime occurrence : new FastForwarded(from, new OfRuleAndFirst(rule(rrule), first))) {
            long start = occurrence.getTimestamp();
            if (start > end) {
                break;
            }
            if (start + length >= begin) {
                found.add(new long[] {id, start, start + length});
            }
        }
    }

    /**
     * All-day events are stored at UTC midnights and cover whole dates, which are taken as local
     * days. The loader's bounds name a date the same way (that date at 00:00:01 and 23:59:59
     * UTC), so the overlap is computed on dates.
     */
    private static void expandAllDay(List<long[]> found, long id, long dtstart, Long dtend, String duration,
            String rrule, long begin, long end, ZoneId local) {
        LocalDate first = utcDate(dtstart);
        long days = rrule == null && dtend != null ? utcDate(dtend).toEpochDay() - first.toEpochDay()
                : duration != null ? (durationSeconds(duration) + 86399) / 86400
                : dtend != null ? utcDate(dtend).toEpochDay() - first.toEpochDay() : 1;
        days = Math.max(days, 1);
        LocalDate firstAsked = utcDate(begin);
        LocalDate lastAsked = utcDate(end);
        if (rrule == null) {
            addAllDay(found, id, first, days, firstAsked, lastAsked, local);
            return;
        }
        DateTime start = new DateTime(first.getYear(), first.getMonthValue() - 1, first.getDayOfMonth());
        LocalDate f = firstAsked.minusDays(days);
        DateTime from = new DateTime(f.getYear(), f.getMonthValue() - 1, f.getDayOfMonth());
        for (DateTime occurrence : new FastForwarded(from, new OfRuleAndFirst(rule(rrule), start))) {
            LocalDate day = LocalDate.of(occurrence.getYear(), occurrence.getMonth() + 1, occurrence.getDayOfMonth());
            if (day.isAfter(lastAsked)) {
                break;
            }
            addAllDay(found, id, day, days, firstAsked, lastAsked, local);
        }
    }

    private static void addAllDay(List<long[]> found, long id, LocalDate day, long days,
            LocalDate firstAsked, LocalDate lastAsked, ZoneId local) {
        LocalDate after = day.plusDays(days);
        if (!day.isAfter(lastAsked) && after.isAfter(firstAsked)) {
            found.add(new long[] {id, day.atStartOfDay(local).toInstant().toEpochMilli(),
                    after.atStartOfDay(local).toInstant().toEpochMilli()});
        }
    }

    private static void addInstance(SQLiteDatabase db, long eventId, long begin, long end, ZoneId local) {
        ZonedDateTime b = Instant.ofEpochMilli(begin).atZone(local);
        ZonedDateTime e = Instant.ofEpochMilli(end).atZone(local);
        long startDay = julianDay(b.toLocalDate());
        long endDay = julianDay(e.toLocalDate());
        int startMinute = b.getHour() * 60 + b.getMinute();
        int endMinute = e.getHour() * 60 + e.getMinute();
        // An end at midnight counts as minute 1440 of the day before, as on the device.
        if (endMinute == 0 && endDay > startDay) {
            endMinute = 24 * 60;
            endDay--;
        }
        ContentValues v = new ContentValues();
        v.put("event_id", eventId);
        v.put("\"begin\"", begin);
        v.put("\"end\"", end);
        v.put("startDay", startDay);
        v.put("endDay", endDay);
        v.put("startMinute", startMinute);
        v.put("endMinute", endMinute);
        db.insertOrThrow("instances", null, v);
    }

    private static RecurrenceRule rule(String rrule) {
        try {
            return new RecurrenceRule(rrule, RecurrenceRule.RfcMode.RFC2445_LAX);
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad RRULE: " + rrule, e);
        }
    }

    private static final Pattern DURATION = Pattern.compile(
            "([+-]?)P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");

    /** RFC 5545 DURATION in seconds; the device also writes the T-less form P3600S. */
    static long durationSeconds(String duration) {
        Matcher m = DURATION.matcher(duration.trim().toUpperCase());
        if (!m.matches()) {
            throw new IllegalArgumentException("Bad DURATION: " + duration);
        }
        long s = ((num(m.group(2)) * 7 + num(m.group(3))) * 24 + num(m.group(4))) * 3600
                + num(m.group(5)) * 60 + num(m.group(6));
        return "-".equals(m.group(1)) ? -s : s;
    }

    private static long num(String s) {
        return s == null ? 0 : Long.parseLong(s);
    }

    private static LocalDate utcDate(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate();
    }

    private static long julianDay(LocalDate date) {
        return date.toEpochDay() + 2440588;
    }

    // ---- seeding ----

    /** seed(cr, DATA_FILE, today). */
    public static void seed(ContentResolver cr) throws IOException {
        try (InputStream in = new FileInputStream(DATA_FILE)) {
            seed(cr, in, LocalDate.now());
        }
    }

    /**
     * Clears calendars and events and loads them from json, placing events relative to today in
     * the default time zone. The provider must already be registered on cr.
     */
    public static void seed(ContentResolver cr, InputStream json, LocalDate today) throws IOException {
        ContentProviderClient client = cr.acquireContentProviderClient(AUTHORITY);
        if (client == null) {
            throw new IllegalStateException("No provider for " + AUTHORITY);
        }
        try {
            CalendarProviderStub provider = (CalendarProviderStub) client.getLocalContentProvider();
            provider.load(new JSONObject(readAll(json)), today);
        } catch (org.json.JSONException e) {
            throw new IOException("Bad calendar seed: " + e.getMessage(), e);
        } finally {
            client.close();
        }
        cr.notifyChange(Uri.parse("content://" + AUTHORITY), null);
    }

    private static final Pattern DAY_TOKEN = Pattern.compile("\\{day([+-]\\d+)?\\}");
    private static final String[] WEEKDAYS = {"MO", "TU", "WE", "TH", "FR", "SA", "SU"};

    private synchronized void load(JSONObject data, LocalDate today) throws org.json.JSONException {
        ZoneId local = ZoneId.systemDefault();
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("instances", null, null);
            db.delete("events", null, null);
            db.delete("calendars", null, null);
            JSONArray calendars = data.getJSONArray("calendars");
            for (int i = 0; i < calendars.length(); i++) {
                JSONObject c = calendars.getJSONObject(i);
                ContentValues v = new ContentValues();
                v.put("_id", c.getLong("id"));
                v.put("name", c.getString("name"));
                v.put("visible", c.optInt("visible", 1));
                v.put("calendar_access_level", c.getInt("access"));
                v.put("calendar_color", 0xFF000000 | Integer.parseInt(c.getString("color").substring(1), 16));
                v.put("sync_events", c.optInt("sync_events", 1));
                db.insertOrThrow("calendars", null, v);
            }
            JSONArray events = data.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                JSONObject e = events.getJSONObject(i);
                LocalDate day = today.plusDays(e.getInt("day"));
                String rrule = e.has("rrule") ? weekdays(e.getString("rrule"), day) : null;
                ContentValues v = new ContentValues();
                v.put("calendar_id", e.getLong("calendar"));
                v.put("title", e.getString("title"));
                if (e.has("description")) {
                    v.put("description", e.getString("description"));
                }
                if (e.has("location")) {
                    v.put("eventLocation", e.getString("location"));
                }
                long start;
                long length;
                if (e.optBoolean("allDay")) {
                    start = day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
                    length = e.optInt("days", 1) * 86400000L;
                    v.put("allDay", 1);
                    v.put("eventTimezone", "UTC");
                } else {
                    start = day.atTime(LocalTime.parse(e.getString("time"))).atZone(local).toInstant().toEpochMilli();
                    length = e.getInt("minutes") * 60000L;
                    v.put("allDay", 0);
                    v.put("eventTimezone", local.getId());
                }
                v.put("dtstart", start);
                if (rrule == null) {
                    v.put("dtend", start + length);
                } else {
                    // Recurring events carry RRULE and DURATION, and no DTEND.
                    v.put("rrule", rrule);
                    v.put("duration", e.optBoolean("allDay") ? "P" + length / 86400000L + "D" : "P" + length / 1000 + "S");
                }
                db.insertOrThrow("events", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Replaces {day} / {day+N} / {day-N} in a rule with the two-letter weekday of day (+N). */
    private static String weekdays(String rrule, LocalDate day) {
        Matcher m = DAY_TOKEN.matcher(rrule);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            int shift = m.group(1) == null ? 0 : Integer.parseInt(m.group(1));
            m.appendReplacement(out, WEEKDAYS[day.plusDays(shift).getDayOfWeek().getValue() - 1]);
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
