/*
 * MessagePack model of the configuration the server sends, read by field position from @Index 0 to
 * 59. Fields 27 onward are @Optional, so a shorter payload leaves them at the initializers written
 * here. For example, priceRound stays 1, priceRoundUp stays true and showOrdersInRadius stays 0.
 * The class only holds data, and toString prints the fields for logging.
 */
package com.cynorio.socket.data;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class ConfigData {
    @Index(0) public int version;
    @Index(1) public List<ParkingData> parkings;
    @Index(2) public List<MessageData> messages;
    @Index(3) public List<QuestionData> questions;
    @Index(4) public int maxAllowedParks;
    @Index(5) public int applyOrderTimeout;
    @Index(6) public String timezone;
    @Index(7) public List<RejectReasonData> rejectReasons;
    @Index(8) public List<CarTypeData> autoTypes;
    @Index(9) public boolean allowTakeBreak;
    @Index(10) public boolean taximeterEnabled;
    @Index(11) public boolean parkingsEnabled = true;
    @Index(12) public int idleTimeout;
    @Index(13) public int arrivedStateDistance;
    @Index(14) public int doneStateDistance;
    @Index(15) public int travelMinTime;
    @Index(16) public List<OrderTabData> tabs;
    @Index(17) public List<OrderTypeData> orderTypes;
    @Index(18) public List<PaymentTypeData> paymentTypes;
    @Index(19) public List<ExtrasData> driverExtras;
    @Index(20) public List<ExtrasData> carExtras;
    @Index(21) public TaximeterConfigData taximeterConfig;
    @Index(22) public String currency;
    @Index(23) public boolean archiveEnabled;
    @Index(24) public boolean ratingEnabled;
    @Index(25) public boolean finOperationsEnabled;
    @Index(26) public boolean illegitimateOrder;
    @Index(27) @Optional public float priceRound = 1;
    @Index(28) @Optional public boolean priceRoundUp = true;
    @Index(29) @Optional public boolean driversOnMap = true;
    @Index(30) @Optional public List<WebAppData> webApps;
    @Index(31) @Optional public List<DeliveryTimes> deliveryTimes;
    @Index(32) @Optional public boolean driverStore;
    @Index(33) @Optional public boolean driverStoreArchive;
    @Index(34) @Optional public String hereMapsAPIkey;
    @Index(35) @Optional public boolean driverRegistrationActive;
    @Index(36) @Optional public boolean driverPhotoControlActive;
    @Index(37) @Optional public String phoneMask;
    @Index(38) @Optional public boolean showParkingsInOrder = true;
    @Index(39) @Optional public boolean driverCanCheckinOnParking = true;
    /**
     * An explicit false or 0 initializer, here and below, equals the Java default, so it changes
     * nothing at runtime. An absent field reads the same either way.
     */
    @Index(40) @Optional public boolean isRoundPriceOnTaximeter = false;
    @Index(41) @Optional public boolean isCancelEnabled = true;
    @Index(42) @Optional public boolean playBroadcastSound = true;
    @Index(43) @Optional public boolean showSosButton = true;
    @Index(44) @Optional public boolean showPickupTime = true;
    @Index(45) @Optional public boolean showMarkup = true;
    @Index(46) @Optional public boolean driverCanCloseSession = true;
    @Index(47) @Optional public boolean showDriverEarnings = true;
    @Index(48) @Optional public boolean showDiscountInBroadcast = false;
    @Index(49) @Optional public boolean showClientBonusBalance = true;
    @Index(50) @Optional public boolean showDistanceWithoutDestination = false;
    @Index(51) @Optional public boolean isAcceptOrderConfirmRequired = false;
    /**
     * This is an int count rather than a flag; when absent it is 0.
     */
    @Index(52) @Optional public int showOrdersInRadius = 0;
    @Index(53) @Optional public boolean showOrderIdInArchive = false;
    @Index(54) @Optional public boolean isCancellingConfirmRequired = false;
    @Index(55) @Optional public int waitTimeCalculationStrategy = 0;
    @Index(56) @Optional public boolean checkDistanceOnRoute = true;
    @Index(57) @Optional public boolean hideDriversInfoOnMap = false;
    @Index(58) @Optional public boolean showBusyDriversOnMap = true;
    @Index(59) @Optional public boolean isLogPushAllowed = true;

    @Override
    public String toString() {
        // Most labels match the field names, but three differ: showParkingsInOrder prints as
        // showParkings, driverCanCloseSession as isDriverCanCloseSession, and
        // isAcceptOrderConfirmRequired as isTakeOrderConfirmRequired. Search logs by these labels.
        // String concatenation prints a null list or string as null, and list contents print
        // through their own toString.
        return "ConfigData{" +
            "version=" + version +
            ", parkings=" + parkings +
            ", messages=" + messages +
            ", questions=" + questions +
            ", maxAllowedParks=" + maxAllowedParks +
            ", applyOrderTimeout=" + applyOrderTimeout +
            ", timezone='" + timezone + '\'' +
            ", rejectReasons=" + rejectReasons +
            ", autoTypes=" + autoTypes +
            ", allowTakeBreak=" + allowTakeBreak +
            ", taximeterEnabled=" + taximeterEnabled +
            ", parkingsEnabled=" + parkingsEnabled +
            ", idleTimeout=" + idleTimeout +
            ", arrivedStateDistance=" + arrivedStateDistance +
            ", doneStateDistance=" + doneStateDistance +
            ", travelMinTime=" + travelMinTime +
            ", tabs=" + tabs +
            ", orderTypes=" + orderTypes +
            ", paymentTypes=" + paymentTypes +
            ", driverExtras=" + driverExtras +
            ", carExtras=" + carExtras +
            ", taximeterConfig=" + taximeterConfig +
            ", currency='" + currency + '\'' +
                ", archiveEnabled=" + archiveEnabled +
            ", ratingEnabled=" + ratingEnabled +
            ", finOperationsEnabled=" + finOperationsEnabled +
            ", illegitimateOrder=" + illegitimateOrder +
            ", priceRound=" + priceRound +
            ", priceRoundUp=" + priceRoundUp +
            ", driversOnMap=" + driversOnMap +
            ", webApps=" + webApps +
            ", deliveryTimes=" + deliveryTimes +
            ", driverStore=" + driverStore +
            ", driverStoreArchive=" + driverStoreArchive +
            ", hereMapsAPIkey='" + hereMapsAPIkey + '\'' +
            ", driverRegistrationActive=" + driverRegistrationActive +
            ", driverPhotoControlActive=" + driverPhotoControlActive +
            ", phoneMask='" + phoneMask + '\'' +
            ", showParkings=" + showParkingsInOrder +
            ", driverCanCheckinOnParking=" + driverCanCheckinOnParking +
            ", isRoundPriceOnTaximeter=" + isRoundPriceOnTaximeter +
            ", isCancelEnabled=" + isCancelEnabled +
            ", playBroadcastSound=" + playBroadcastSound +
            ", showSosButton=" + showSosButton +
            ", showPickupTime=" + showPickupTime +
            ", showMarkup=" + showMarkup +
            ", isDriverCanCloseSession=" + driverCanCloseSession +
            ", showDriverEarnings=" + showDriverEarnings +
            ", showDiscountInBroadcast=" + showDiscountInBroadcast +
            ", showClientBonusBalance=" + showClientBonusBalance +
            ", showDistanceWithoutDestination=" + showDistanceWithoutDestination +
            ", isTakeOrderConfirmRequired=" + isAcceptOrderConfirmRequired +
            ", showOrdersInRadius=" + showOrdersInRadius +
            ", showOrderIdInArchive=" + showOrderIdInArchive +
            ", isCancellingConfirmRequired=" + isCancellingConfirmRequired +
            ", waitTimeCalculationStrategy=" + waitTimeCalculationStrategy +
            ", checkDistanceOnRoute=" + checkDistanceOnRoute +
            ", hideDriversInfoOnMap=" + hideDriversInfoOnMap +
            ", showBusyDriversOnMap=" + showBusyDriversOnMap +
            ", isLogPushAllowed=" + isLogPushAllowed +
            '}';
    }
}
