package com.belbeza.gs.plugin.core.json;

import com.google.gson.Gson;

/** A value the game receives as JSON. */
public abstract class JSONSerializable {
    public String toJson() {
        return new Gson().toJson(this);
    }
}
