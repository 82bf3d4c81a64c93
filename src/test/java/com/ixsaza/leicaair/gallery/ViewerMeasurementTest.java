/*
 * Runs the shared measurement jobs of MeasurementJobs against the full-screen viewer, one test per
 * job. Each test builds a fresh viewer with MeasurementScreens.viewer() and hands it to a job,
 * which holds all the checks. Saving uses the viewer's own save-and-reload job.
 */
package com.ixsaza.leicaair.gallery;

import com.ixsaza.leicaair.LiveHost;
import com.ixsaza.leicaair.measurement.MeasurementJobs;
import com.ixsaza.leicaair.measurement.MeasurementScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The measurement panel on a captured image in the full-screen viewer (CapturedImageView). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = LiveHost.SizedSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerMeasurementTest {
    @Test
    public void drawingTools() throws Exception {
        MeasurementJobs.drawingTools(MeasurementScreens.viewer());
    }

    @Test
    public void insertPicture() throws Exception {
        MeasurementJobs.insertPicture(MeasurementScreens.viewer());
    }

    @Test
    public void hand() throws Exception {
        MeasurementJobs.hand(MeasurementScreens.viewer());
    }

    @Test
    public void select() throws Exception {
        MeasurementJobs.select(MeasurementScreens.viewer());
    }

    @Test
    public void styling() throws Exception {
        MeasurementJobs.styling(MeasurementScreens.viewer());
    }

    @Test
    public void saveAndReload() throws Exception {
        MeasurementJobs.saveAndReloadViewer(MeasurementScreens.viewer());
    }
}
