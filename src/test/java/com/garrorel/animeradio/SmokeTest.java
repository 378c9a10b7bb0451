package com.garrorel.animeradio;

import static org.junit.Assert.assertEquals;

import com.garrorel.animeradio.data.RadioList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
    }

    @Test
    public void opens() {
        Robolectric.buildActivity(RadioActivity.class).setup();
        assertEquals(8, RadioList.getInstance().getList().size());
    }
}
