package com.cynorio.socket.data;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

/**
 * Per-order-type settings; fields 11 to 14 may be absent and then fall back to false or zero.
 */
@Message
public class OrderTypeData {
    @Index(0)
    public int id;

    @Index(1)
    public String name;

    @Index(2)
    public String color;

    @Index(3)
    public List<Integer> tariffs;

    @Index(4)
    public int orderTab;

    @Index(5)
    public int callToClient; //1 - не доступно, 2 диспетчер звонит клиенту, 3 водитель звонит клиенту

    @Index(6)
    public int orderReminderTime; //Через минут напоминание о заказе

    @Index(7)
    public boolean taximeter; //Возможность включить таксометр

    /**
     * Only 0, 1 and 2 are described; other values have no stated meaning.
     */
    @Index(8)
    public int taximeterWithPrice; //Состояние флажка таксометр (0 - не включен, 1 - включен и цена имеет приоритет, 2 - включен и цена на показывает)

    @Index(9)
    public boolean driverCanCancel; //Водитель может отменить заказ

    @Index(10)
    public List<Integer> paymentTypes;

    @Index(11)
    @Optional
    public boolean driverCanReturn;

    @Index(12)
    @Optional
    public boolean driverCanSendInfoAboutClient;

    @Index(13)
    @Optional
    public boolean driverCanCallToDispatcher;

    /**
     * Values above 3 have no stated meaning.
     */
    @Index(14)
    @Optional
    public int driverCanEditOrderExtras; //0 нельзя редактировать, 1 нельзя добавлять, но можно уменьшать, 2 то же что и 0 но не отмечается в группе платных услуг, 3 то же что и 1 но не отмечается в группе платных услуг
}
