/*
 * Runs each shared job of MeasurementJobs on the live screen opened by MeasurementScreens.live(),
 * with one test per job. The job bodies are screen-independent, so the same steps and assertions
 * also serve other screens; only the screen handed in differs.
 */
package com.ixsaza.leicaair.live;

import com.ixsaza.leicaair.LiveHost;
import com.ixsaza.leicaair.measurement.MeasurementJobs;
import com.ixsaza.leicaair.measurement.MeasurementScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The measurement and calibration panels on the live image (CameraPreview). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = LiveHost.SizedSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveMeasurementTest {
    @Test
    public void drawingTools() throws Exception {
        // Each test opens its own live screen and passes it to the job, which expands the panels
        // it needs itself.
        MeasurementJobs.drawingTools(MeasurementScreens.live());
    }

    @Test
    public void insertPicture() throws Exception {
        MeasurementJobs.insertPicture(MeasurementScreens.live());
    }

    @Test
    public void hand() throws Exception {
        MeasurementJobs.hand(MeasurementScreens.live());
    }

    @Test
    public void select() throws Exception {
        MeasurementJobs.select(MeasurementScreens.live());
    }

    @Test
    public void styling() throws Exception {
        MeasurementJobs.styling(MeasurementScreens.live());
    }

    @Test
    public void calibration() throws Exception {
        // The calibration job covers option, add, set, unset, modify and delete in one run, in
        // that order.
        MeasurementJobs.calibration(MeasurementScreens.live());
    }

    @Test
    public void saveAndReload() throws Exception {
        // The live screen takes the live variant of save-and-reload: drawing, then capture, then
        // reopening the picture in the viewer. saveAndReloadViewer is the other variant.
        MeasurementJobs.saveAndReloadLive(MeasurementScreens.live());
    }
}
