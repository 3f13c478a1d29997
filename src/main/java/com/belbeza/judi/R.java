package com.belbeza.judi;

public final class R {
}
