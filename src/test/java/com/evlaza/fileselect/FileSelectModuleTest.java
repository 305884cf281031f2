package com.evlaza.fileselect;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileSelectModuleTest {
    @Test
    public void getVersionAnswersThePluginVersion() throws Exception {
        JSONObject reply = new PluginHost().call("getVersion", "{}");
        assertEquals(0, reply.getIntValue("code"));
        assertEquals("5.2.0", reply.getString("result"));
    }
}
