/*
 * Checks ContentImporter against catalogs edited from the bundled content/daily_v1.json. Each
 * edited catalog is packed into a temporary zip laid out like an APK and handed to the importer
 * through a context whose assets come only from that zip, while the database is the app's own. One
 * test shows that a catalog at the stored version is not applied, and that a course left out of a
 * newer catalog is deactivated with its items. The other shows that invalid content throws and
 * leaves courses, items, scenarios and the stored version as they were.
 */
package com.evdazo.app.data;

import static com.evdazo.app.TestSupport.app;
import static com.evdazo.app.TestSupport.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** ContentImporter fed other catalogs: version check, retired courses, rollback on bad content. */
@RunWith(RobolectricTestRunner.class)
public class ContentImporterTest {

    @Test
    public void sameVersionChangesNothingAndALeftOutCourseTurnsInactive() throws Exception {
        // Removing the third course drops premium_travel but keeps the bundled version, which
        // equals the stored version 1, so the first import must change nothing.
        JSONObject catalog = withoutPremiumCourse(bundled());
        importCatalog(catalog);
        // Still three courses and p_ticket_01 still readable: the same-version catalog was
        // skipped.
        assertEquals(3, app().getContentDao().getCourses().size());
        assertNotNull(app().getContentDao().getContentItem("p_ticket_01"));

        // At version 2 the edited catalog is applied: the premium_travel row stays with active 0
        // while getCourses reports two, its item no longer resolves, and the stored version
        // becomes 2.
        importCatalog(catalog.put("version", 2));
        assertEquals(2, app().getContentDao().getCourses().size());
        assertEquals("0", query("SELECT active FROM course WHERE id = ?", "premium_travel"));
        assertNull(app().getContentDao().getContentItem("p_ticket_01"));
        assertEquals("2", query("SELECT value FROM catalog_meta WHERE key = 'content_version'"));
    }

    @Test
    public void duplicateItemOrAmbiguousScenarioAnswerRollsTheWholeImportBack() throws Exception {
        // Two invalid catalogs, both at version 2 so nothing but their content can stop them: one
        // repeats the first item, the other appends the scenario's own answer id to its choiceIds.
        JSONObject duplicate = withoutPremiumCourse(bundled()).put("version", 2);
        JSONArray items = duplicate.getJSONArray("items");
        items.put(items.getJSONObject(0));
        JSONObject ambiguous = withoutPremiumCourse(bundled()).put("version", 2);
        JSONObject scenario = ambiguous.getJSONArray("scenarios").getJSONObject(0);
        scenario.getJSONArray("choiceIds").put(scenario.getString("answerContentId"));

        // Each must throw IllegalStateException, and afterwards the database still shows three
        // courses, ten active items, four scenarios and version 1, so no partial write survives.
        for (JSONObject catalog : new JSONObject[]{duplicate, ambiguous}) {
            try {
                importCatalog(catalog);
                fail("import accepted invalid content");
            } catch (IllegalStateException expected) {
                assertEquals(3, app().getContentDao().getCourses().size());
                assertEquals("10", query("SELECT COUNT(*) FROM content_item WHERE active = 1"));
                assertEquals("4", query("SELECT COUNT(*) FROM scenario_exercise"));
                assertEquals("1", query("SELECT value FROM catalog_meta WHERE key = 'content_version'"));
            }
        }
    }

    private static JSONObject bundled() throws Exception {
        try (InputStream in = app().getAssets().open("content/daily_v1.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static JSONObject withoutPremiumCourse(JSONObject catalog) throws Exception {
        // Edits the catalog in place and returns it; index 2 is premium_travel, as the assertions
        // in the first test show.
        catalog.getJSONArray("courses").remove(2);
        return catalog;
    }

    /** Runs the importer on a context whose assets hold only this catalog, packed like an APK. */
    private static void importCatalog(JSONObject catalog) throws IOException {
        // The entry sits under assets/ as in an APK, so the AssetManager resolves
        // content/daily_v1.json to this catalog.
        File apk = File.createTempFile("catalog", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/content/daily_v1.json"));
            zip.write(catalog.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        // The manager is built from this zip alone, so the importer cannot read the app's real
        // catalog.
        AssetManager assets = new AssetManager.Builder()
                .addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        // Only getAssets is overridden; results land in the app's database, so the tests read them
        // back through app() and query.
        ContentImporter.importContent(new ContextWrapper(app()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        }, app().getDatabase());
    }
}
