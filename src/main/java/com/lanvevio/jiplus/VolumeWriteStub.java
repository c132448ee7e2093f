/*
 * Offers a volume write entry point that ignores its session and request and throws a
 * VolumeException on every call.
 */
package com.lanvevio.jiplus;

import com.valrivex.evcc.evccapi.EvccVolumeSetRequest;
import com.valrivex.evcc.evccapi.EvccVolumeWriteResult;

/** 不支持写入音量，始终抛出 UNSUPPORTED。*/
public final class VolumeWriteStub {
  public static EvccVolumeWriteResult writeVolumeUnsupported(VolumeGroupController.VolumeBackend session, EvccVolumeSetRequest request) throws Exception {
    throw new VolumeGroupController.VolumeException("UNSUPPORTED");
  }
}
