package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

import java.util.List;

/**
 * Taximeter block of the config: the common tariffs and the tariff zones they charge in.
 */
@Message
public class TaximeterConfigData {
    @Index(0) public List<CommonTariffData> tariffs;
    /**
     * Zones are listed once here, and tariff zones refer to them by id.
     */
    @Index(1) public List<ZoneData> zones;
}
