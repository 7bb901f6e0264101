package com.velratix.readdekd;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensOnTheLibrary() {
        MainActivity act = AppHost.start();
        assertEquals(R.layout.fragment_content, MainActivity.ctnFt.getContentId());
    }
}
