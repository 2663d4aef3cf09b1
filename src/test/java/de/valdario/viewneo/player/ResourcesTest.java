package de.valdario.viewneo.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void appResourcesLoadThroughTheFirstCommitsR() {
        assertEquals("Player", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
