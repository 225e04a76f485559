/*
 * Stores a decoded ConfigData in two steps. handle wraps saveTables in an ActiveAndroid
 * transaction; saveTables empties each config table and refills it from the packet's lists.
 * savePreferences then copies the scalar settings into Preferences, and handle reaches it only
 * when saveTables returned without throwing. An exception is logged, and handle returns before any
 * setting or the version is written. saveTables also writes two preference stores while the tables
 * are rebuilt: the session's car type id and each tab's filter switches.
 */
package com.cynorio.socket.handler;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.cynorio.App;
import com.cynorio.db.Answer;
import com.cynorio.db.CarExtra;
import com.cynorio.db.CarType;
import com.cynorio.db.DeliveryTime;
import com.cynorio.db.DispatcherMessage;
import com.cynorio.db.DriverExtra;
import com.cynorio.db.Message;
import com.cynorio.db.OrderTab;
import com.cynorio.db.OrderType;
import com.cynorio.db.OrderTypePaymentType;
import com.cynorio.db.Parking;
import com.cynorio.db.PaymentType;
import com.cynorio.db.Question;
import com.cynorio.db.RejectReason;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffOrderType;
import com.cynorio.db.WebApp;
import com.cynorio.db.Zone;
import com.cynorio.db.ZoneCoordinate;
import com.cynorio.filter.FilterPreferences;
import com.cynorio.preferences.Preferences;
import com.cynorio.socket.data.AnswerData;
import com.cynorio.socket.data.CarTypeData;
import com.cynorio.socket.data.CommonTariffData;
import com.cynorio.socket.data.ConfigData;
import com.cynorio.socket.data.DeliveryTimes;
import com.cynorio.socket.data.ExtrasData;
import com.cynorio.socket.data.MessageData;
import com.cynorio.socket.data.OrderTabData;
import com.cynorio.socket.data.OrderTypeData;
import com.cynorio.socket.data.ParkingData;
import com.cynorio.socket.data.PaymentTypeData;
import com.cynorio.socket.data.PointData;
import com.cynorio.socket.data.QuestionData;
import com.cynorio.socket.data.RejectReasonData;
import com.cynorio.socket.data.WebAppData;
import com.cynorio.socket.data.ZoneData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The company's configuration, sent after login. Every config table is replaced in one
 * transaction and the settings are stored in the preferences; the config version is stored last,
 * so after a failure the next login asks for the config again.
 */
public class ConfigHandler extends AbstractPacketHandler<ConfigData> {
    /**
     * Log tag used both for the config dump and for the save failure.
     */
    private static final String TAG = "ConfigHandler";

    /**
     * The leading "+7" of a mask such as "+7 (***) ***-**-**".
     */
    private static final Pattern PHONE_PREFIX = Pattern.compile("^\\s*([+0-9]*)");

    /**
     * Passes ConfigData.class to the base class, the same type that handle receives.
     */
    public ConfigHandler(App app) {
        super(app, ConfigData.class);
    }

    @Override
    public void handle(ConfigData config) {
        // Logs the config as received, before any table changes.
        Log.d(TAG, "New config: " + config.toString());

        // Every delete and save inside saveTables runs in this transaction, so the tables are
        // replaced together or not at all.
        ActiveAndroid.beginTransaction();

        try {
            // setTransactionSuccessful is reached only when saveTables returns normally, and only
            // then does endTransaction commit.
            saveTables(config);
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            // The transaction was never marked successful, so endTransaction in the finally block
            // rolls it back. Returning here also skips savePreferences and setVersion.
            Log.e(TAG, "Config not saved", e);
            return;
        } finally {
            // Runs on both paths. It commits after setTransactionSuccessful and rolls back
            // otherwise.
            ActiveAndroid.endTransaction();
        }

        // The version is written after the settings, so a stored version means the tables and the
        // settings were both saved.
        savePreferences(config);
        app.getPreferences().setVersion(config.version);
    }

    /**
     * Rows that refer to others are made after them: tabs and payment types before order types,
     * zones before tariffs, and the links last. Deleting a table also removes the rows that refer
     * to it.
     */
    private void saveTables(ConfigData config) {
        // Each table is first emptied, then rebuilt from its list. An empty list leaves the table
        // empty. A null list in a loop without a null check throws, which rolls the whole config
        // back.
        Parking.deleteAll();
        for (ParkingData parkingData : config.parkings) {
            new Parking(parkingData).save();
        }

        // One list serves both: the texts the driver can send and the ones the dispatcher sends
        // by id.
        Message.deleteAll();
        DispatcherMessage.deleteAll();
        for (MessageData messageData : config.messages) {
            new Message(messageData).save();
            new DispatcherMessage(messageData).save();
        }

        // Each answer is saved after its question and holds that saved row, so the questions must
        // be rebuilt in this loop before their answers.
        Answer.deleteAll();
        Question.deleteAll();
        for (QuestionData questionData : config.questions) {
            Question question = new Question(questionData);
            question.save();

            for (AnswerData answerData : questionData.answers) {
                Answer answer = new Answer(answerData);
                answer.question = question;
                answer.save();
            }
        }

        // CancelOrderHandler looks these rows up by reason id to pick the text it shows the
        // driver.
        RejectReason.deleteAll();
        for (RejectReasonData reasonData : config.rejectReasons) {
            new RejectReason(reasonData).save();
        }

        // The session's car type is stored by row id: it moves to its car type's new row.
        CarType sessionCarType = CarType.load(CarType.class, app.getPreferences().getCarType());
        // The session's car type is loaded above, before this delete removes its row. When no new
        // row equals it, the preference keeps the old id.
        CarType.deleteAll();
        for (CarTypeData carTypeData : config.autoTypes) {
            CarType carType = new CarType();
            carType.carTypeId = carTypeData.id;
            carType.name = carTypeData.name;
            carType.color = carTypeData.color;
            carType.save();
            // CarType.equals decides which new row is the session's. On a match, the preference
            // moves to the new row id.
            if (carType.equals(sessionCarType)) {
                app.getPreferences().setCarType(carType.getId());
            }
        }

        OrderTab.deleteAll();
        for (OrderTabData tabData : config.tabs) {
            // The filter switches are stored per tab id in FilterPreferences, apart from the
            // OrderTab rows saved below.
            FilterPreferences filterPreferences = new FilterPreferences(app, tabData.id);
            filterPreferences.setPriceFilterEnable(tabData.priceFilter);
            filterPreferences.setRadiusFilterEnable(tabData.radiusFilter);
            filterPreferences.setDestinationFilterEnable(tabData.destinationFilter);
            filterPreferences.setAutoAcceptFilterEnable(tabData.autoAcceptFilter);

            new OrderTab(tabData).save();
        }

        // Payment types are saved before order types because the order-type loop resolves them by
        // id.
        PaymentType.deleteAll();
        for (PaymentTypeData paymentTypeData : config.paymentTypes) {
            new PaymentType(paymentTypeData).save();
        }

        OrderType.deleteAll();
        for (OrderTypeData orderTypeData : config.orderTypes) {
            OrderType orderType = new OrderType(orderTypeData);
            orderType.save();

            for (Integer paymentTypeId : orderTypeData.paymentTypes) {
                // An id listed by an order type but missing from config.paymentTypes resolves to
                // null and is skipped, so the save does not fail.
                PaymentType paymentType = PaymentType.getPaymentType(paymentTypeId);
                if (paymentType != null) {
                    new OrderTypePaymentType(orderType, paymentType).save();
                }
            }
        }

        DriverExtra.deleteAll();
        for (ExtrasData extrasData : config.driverExtras) {
            new DriverExtra(extrasData).save();
        }

        CarExtra.deleteAll();
        for (ExtrasData extrasData : config.carExtras) {
            new CarExtra(extrasData).save();
        }

        Zone.deleteAll();
        // Each point of a zone is stored through createCoordinate together with the zone that
        // createZone returned.
        for (ZoneData zoneData : config.taximeterConfig.zones) {
            Zone zone = Zone.createZone(zoneData);
            for (PointData point : zoneData.coordinates) {
                ZoneCoordinate.createCoordinate(zone, point);
            }
        }

        Tariff.deleteAll();
        for (CommonTariffData tariffData : config.taximeterConfig.tariffs) {
            // For every tariff the loop scans all order types. If order types 1 and 2 both list
            // tariff 7, tariff 7 gets two TariffOrderType rows; a tariff that no order type lists
            // gets none.
            Tariff tariff = Tariff.createTariff(tariffData);

            // link the tariff to every order type that lists it
            for (OrderTypeData orderTypeData : config.orderTypes) {
                if (orderTypeData.tariffs.contains(tariff.tariffId)) {
                    // getOrderType finds the order-type row saved earlier in this method by its
                    // server id.
                    new TariffOrderType(tariff, OrderType.getOrderType(orderTypeData.id)).save();
                }
            }
        }

        // webApps and deliveryTimes may be null. Their tables are still emptied, so a config
        // without them leaves both tables empty.
        WebApp.deleteAll();
        if (config.webApps != null) {
            for (WebAppData webAppData : config.webApps) {
                new WebApp(webAppData.id, webAppData.name, webAppData.url, WebApp.Type.get(webAppData.type)).save();
            }
        }

        DeliveryTime.deleteAll();
        if (config.deliveryTimes != null) {
            for (DeliveryTimes deliveryTimes : config.deliveryTimes) {
                new DeliveryTime(deliveryTimes.time, deliveryTimes.color).save();
            }
        }
    }

    /**
     * Copies each setting across one to one; only the phone mask pair below is derived.
     */
    private void savePreferences(ConfigData config) {
        Preferences preferences = app.getPreferences();

        preferences.setMaxAllowedParks(config.maxAllowedParks);
        preferences.setApplyOrderTimeout(config.applyOrderTimeout);
        preferences.setTimeZone(config.timezone);
        preferences.setAllowTakeBreak(config.allowTakeBreak);
        // The same taximeterEnabled flag feeds two preferences, so every config resets both of
        // them to the server's value.
        preferences.setPrefTaximeterEnabledConfig(config.taximeterEnabled);
        preferences.setTaximeterEnabled(config.taximeterEnabled);
        preferences.setShowParkings(config.parkingsEnabled);
        preferences.setIdleTimeout(config.idleTimeout);
        preferences.setArrivedStateDistance(config.arrivedStateDistance);
        preferences.setDoneStateDistance(config.doneStateDistance);
        preferences.setTravelMinTime(config.travelMinTime);
        preferences.setCurrency(config.currency);
        preferences.setArchiveEnabled(config.archiveEnabled);
        preferences.setRatingEnabled(config.ratingEnabled);
        preferences.setFinOperationsEnabled(config.finOperationsEnabled);
        preferences.setIllegitimateOrderEnabled(config.illegitimateOrder);
        preferences.setRoundPrice(config.priceRound);
        preferences.setRoundPriceUp(config.priceRoundUp);
        preferences.setShowDriversOnMap(config.driversOnMap);
        preferences.setDriverStore(config.driverStore);
        preferences.setDriverStoreArchive(config.driverStoreArchive);
        preferences.setHereMapsApiKey(config.hereMapsAPIkey);
        preferences.setDriverRegistration(config.driverRegistrationActive);
        preferences.setPhotoControl(config.driverPhotoControlActive);

        // A null mask is stored as an empty string. The prefix is the run of '+' and digits after
        // any leading spaces: "+7 (***) ***-**-**" gives "+7", and a mask that starts with "("
        // matches zero characters, which gives an empty prefix.
        String phoneMask = config.phoneMask != null ? config.phoneMask : "";
        Matcher prefix = PHONE_PREFIX.matcher(phoneMask);
        preferences.setDefaultPhoneMask(phoneMask);
        preferences.setPhoneMaskPrefix(prefix.find() ? prefix.group(1) : "");

        preferences.setShowParkingsInOrder(config.showParkingsInOrder);
        preferences.setDriverCanCheckinParkings(config.driverCanCheckinOnParking);
        preferences.setTaximeterRoundPrice(config.isRoundPriceOnTaximeter);
        preferences.setCancelOrderButtonEnabled(config.isCancelEnabled);
        preferences.setPlaySoundInBroadcast(config.playBroadcastSound);
        preferences.setShowSosButton(config.showSosButton);
        preferences.setShowPickupTime(config.showPickupTime);
        preferences.setShowMarkup(config.showMarkup);
        preferences.setDriverCanCloseSession(config.driverCanCloseSession);
        preferences.setPrefShowDriverEarnings(config.showDriverEarnings);
        preferences.setShowDiscountInBroadcast(config.showDiscountInBroadcast);
        preferences.setShowClientBonusBalance(config.showClientBonusBalance);
        preferences.setShowDistanceWithoutDestination(config.showDistanceWithoutDestination);
        preferences.setAcceptOrderConfirmRequired(config.isAcceptOrderConfirmRequired);
        preferences.setPrefShowOrderInRadius(config.showOrdersInRadius);
        preferences.setShowOrderIdInArchive(config.showOrderIdInArchive);
        preferences.setDeclineOrderConfirmRequired(config.isCancellingConfirmRequired);
        preferences.setWaitTimeCalculationStrategy(config.waitTimeCalculationStrategy);
        preferences.setCheckDistanceOnRoute(config.checkDistanceOnRoute);
        preferences.setHideDriverInfoOnMap(config.hideDriversInfoOnMap);
        preferences.setShowBusyDriversOnMap(config.showBusyDriversOnMap);
        // This is the last setting written; handle calls setVersion only after this method
        // returns.
        preferences.setLogPushAllowed(config.isLogPushAllowed);
    }
}
