package com.cydaza.ue966;

import com.cydaza.se955.SE955Util;

/**
 * The UE966 speaks the same SSI packets as the SE955, so its helpers are SE955Util's.
 */
public class UE966Util extends SE955Util {
}
