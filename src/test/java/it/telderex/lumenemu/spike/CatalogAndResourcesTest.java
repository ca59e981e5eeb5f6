/*
 * Checks, under Robolectric, that formatted string resources carry their arguments, that the app
 * name resolves, and that the compatibility catalogue loads from the app and parses as expected.
 * The private static parse method is reached by reflection and its InvocationTargetException is
 * unwrapped, so each test sees the parser's own exception. Resolution is checked three ways: an
 * entry whose app_version matches beats the title-only entry, other versions fall back to the
 * title-only entry, and unknown titles give NOT_TESTED.
 */
package it.telderex.lumenemu.spike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import it.telderex.lumenemu.spike.catalog.GameCompatibilityCatalog;
import it.telderex.lumenemu.spike.catalog.GameCompatibilityCatalog.Status;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogAndResourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Rethrows the cause of the reflective call, so callers can catch JSONException directly.
     */
    private static GameCompatibilityCatalog parse(String json) throws Exception {
        Method parse = GameCompatibilityCatalog.class.getDeclaredMethod("parse", String.class);
        parse.setAccessible(true);
        try {
            return (GameCompatibilityCatalog) parse.invoke(null, json);
        } catch (InvocationTargetException exception) {
            throw (Exception) exception.getCause();
        }
    }

    @Test
    public void formattedStringsCarryTheirArguments() {
        // Only checks that each argument appears in the output, so the surrounding wording can
        // change without breaking the test.
        assertTrue(context.getString(R.string.rom_move_incomplete_summary, 3).contains("3"));
        String summary = context.getString(R.string.rom_move_confirmation_summary, 2, 7, "1 GB");
        assertTrue(summary.contains("2") && summary.contains("7") && summary.contains("1 GB"));
        assertEquals("Lumen", context.getString(R.string.app_name));
    }

    @Test
    public void shippedCatalogueLoadsAndResolvesByPrecedence() throws Exception {
        GameCompatibilityCatalog shipped = GameCompatibilityCatalog.load(context);
        // Loading the shipped catalogue must succeed, and this title id must resolve to
        // NOT_TESTED.
        assertEquals(Status.NOT_TESTED, shipped.resolve("ABCD12345", "01.00").getStatus());

        // Two entries for title A, one without app_version and one for 1.01; version 1.02 has no
        // exact entry and falls back to the version-less one.
        GameCompatibilityCatalog catalog = parse("{\"schema_version\":1,\"games\":["
                + "{\"title_id\":\"A\",\"status\":\"boots_only\"},"
                + "{\"title_id\":\"A\",\"app_version\":\"1.01\",\"status\":\"playable\","
                + "\"summary\":\"ok\"}]}");
        assertEquals(Status.PLAYABLE, catalog.resolve("A", "1.01").getStatus());
        assertEquals(Status.BOOTS_ONLY, catalog.resolve("A", "1.02").getStatus());
        assertEquals(Status.NOT_TESTED, catalog.resolve("B", "1.01").getStatus());
    }

    @Test
    public void parseRefusesMalformedCatalogues() throws Exception {
        // Each document differs from a valid one in a single way: schema_version 2, an extra
        // top-level key, a status spelled with a capital, an empty title_id, and two version-less
        // entries for the same title.
        String[] refused = {
                "{\"schema_version\":2,\"games\":[]}",
                "{\"schema_version\":1,\"games\":[],\"extra\":1}",
                "{\"schema_version\":1,\"games\":[{\"title_id\":\"A\",\"status\":\"Playable\"}]}",
                "{\"schema_version\":1,\"games\":[{\"title_id\":\"\",\"status\":\"playable\"}]}",
                "{\"schema_version\":1,\"games\":[{\"title_id\":\"A\",\"status\":\"playable\"},"
                        + "{\"title_id\":\"A\",\"status\":\"not_playable\"}]}",
        };
        // Only a JSONException counts as a refusal; any other exception escapes and fails the
        // test.
        for (String json : refused) {
            try {
                parse(json);
                fail("accepted " + json);
            } catch (JSONException expected) {
                // refused as it should be
            }
        }
    }
}
