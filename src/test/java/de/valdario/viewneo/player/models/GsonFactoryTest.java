/*
 * Checks how the model classes read and write JSON. Flags given as 1, 0, 2 or the string "true"
 * become booleans. Date, time and date-time strings become Joda LocalDate, LocalTime and
 * LocalDateTime values. On the way out, booleans are written back as 1 or 0 and dates keep the
 * layout they were read in. Each test builds a model with fromJSON and checks its fields. Two
 * tests then go on to check the result of toJSON, and one checks a copy made with cloneObject.
 */
package de.valdario.viewneo.player.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.junit.Test;

import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.cloud.DisplayTimer;
import de.valdario.viewneo.player.models.cloud.PlaylistEntry;

public class GsonFactoryTest {

    /**
     * Fixture mixing every flag encoding the reader must handle: 1, 0, 2 and the quoted string
     * "true". It also holds a date-time with a space between date and time and a playlist nested
     * two levels deep whose one entry has a date, a time and an int.
     */
    private static final String DEVICE = "{\"id\":7,\"name\":\"Lobby\",\"is_pin_enabled\":1,\"is_alarm_enabled\":0,"
            + "\"interaction_enabled\":2,\"is_analytics_enabled\":\"true\",\"updated_at\":\"2026-12-01 10:20:30\","
            + "\"playlist\":{\"id\":3,\"name\":\"Main\",\"playlist_entries\":[{\"id\":11,\"index\":0,\"duration\":10,"
            + "\"start_date\":\"2026-12-01\",\"start_time\":\"08:00:00\",\"weekdays\":127}]}}";

    @Test
    public void readsADeviceWithItsPlaylistAndWritesBooleansAsNumbers() {
        Device device = new Device().fromJSON(DEVICE);

        assertTrue(device.isPinEnabled);
        assertFalse(device.isAlarmEnabled);
        assertFalse("only 1 is true for numbers", device.isInteractionEnabled);
        assertTrue(device.isAnalyticsEnabled);
        assertEquals(new LocalDateTime(2026, 12, 1, 10, 20, 30), device.updatedAt);
        PlaylistEntry entry = device.playlist.playlistEntries.get(0);
        assertEquals(new LocalDate(2026, 12, 1), entry.startDate);
        assertEquals(new LocalTime(8, 0, 0), entry.startTime);
        assertEquals(127, entry.weekdays);

        // Serialises the device read above, so this checks the round trip: flags that came in as 1
        // and 0 go out as the numbers 1 and 0, not as true or false.
        String json = device.toJSON();
        assertTrue(json, json.contains("\"is_pin_enabled\":1"));
        assertTrue(json, json.contains("\"is_alarm_enabled\":0"));
        assertTrue(json, json.contains("\"updated_at\":\"2026-12-01 10:20:30\""));
    }

    @Test
    public void aDateInAnotherFormatIsLeftUnsetNotMadeToday() {
        // The quoted pattern with its closing quote matches only the entry's start_date. The
        // updated_at value "2026-12-01 10:20:30" contains the date but is followed by a space, so
        // it stays unchanged.
        Device device = new Device().fromJSON(DEVICE.replace("\"2026-12-01\"", "\"01.12.2026\""));

        assertNull(device.playlist.playlistEntries.get(0).startDate);
    }

    @Test
    public void aDisplayTimerKeepsItsDatesAndTimesThroughACopy() {
        DisplayTimer timer = new DisplayTimer().fromJSON("{\"id\":2,\"start_date\":\"2026-12-01\","
                + "\"end_date\":\"2026-12-24\",\"start_time\":\"08:00:00\",\"end_time\":\"18:30:00\",\"weekdays\":31}");

        // cloneObject returns a wider type, hence the cast. The assertions read the copy, so each
        // Joda field has to survive the copy.
        DisplayTimer copy = (DisplayTimer) timer.cloneObject();

        assertEquals(new LocalDate(2026, 12, 1), copy.startDate);
        assertEquals(new LocalDate(2026, 12, 24), copy.endDate);
        assertEquals(new LocalTime(8, 0, 0), copy.startTime);
        assertEquals(new LocalTime(18, 30, 0), copy.endTime);
        // Reads the original rather than the copy and expects the time written back as HH:mm:ss.
        assertTrue(timer.toJSON(), timer.toJSON().contains("\"end_time\":\"18:30:00\""));
    }
}
