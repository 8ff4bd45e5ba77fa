package com.cydaza.ue966;

import com.cydaza.se955.SE955Device;

/**
 * Driver of the UE966 1D engine. It speaks the same SSI as the SE955, on the same port and pins,
 * and is told apart by its software revision, which starts with "uE966".
 */
public class UE966Device extends SE955Device {

    public UE966Device(String ttyDev) {
        super(ttyDev, false);
    }
}
