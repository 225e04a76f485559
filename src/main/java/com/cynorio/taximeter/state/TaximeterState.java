/*
 * A MessagePack-serialisable snapshot of the taximeter status and its statements, built from a
 * live meter and later used to rebuild one. serialize returns null if writing fails. initTaximeter
 * rebuilds statements against the current order and drops those without a tariff. It then restores
 * the current statement, tariff and zone.
 */
package com.cynorio.taximeter.state;

import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.taximeter.Statement;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.taximeter.TaximeterCalcMethod;

import java.util.ArrayList;
import java.util.List;

import org.msgpack.MessagePack;
import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class TaximeterState {
    @Index(0)
    public int status;
    @Index(1)
    public List<StatementState> statementStates;

    public TaximeterState(Taximeter taximeter) {
        statementStates = new ArrayList<>();
        status = taximeter.getStatus();
        for(Statement statement : taximeter.getStatements()) {
            statementStates.add(new StatementState(statement));
        }
    }

    public byte[] serialize() {
        byte[] result = null;
        try {
            result = new MessagePack().write(this);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return result;
    }

    public TaximeterState(){
        statementStates = new ArrayList<>();
    }

    /**
     * The tariff and zone are taken from the last stored state. If the last state has no tariff,
     * the tariff is null while the current statement is still the last one that had a tariff. Both
     * are adapted to the current order before being set.
     */
    public Taximeter initTaximeter(Taximeter taximeter) {
        Order currentOrder = Order.getCurrentOrder();
        taximeter.setStatus(status);
        List<Statement> statements = new ArrayList<>();
        Tariff currentTariff = null;
        TariffZone currentZone = null;
        Statement currentStatement = null;
        for(StatementState state : statementStates) {
            Statement statement = state.createStatement(currentOrder);
            currentTariff = statement.getTariff();
            if(currentTariff != null) {
                statements.add(statement);
                currentStatement = statement;
            }
            currentZone = statement.getTariffZone();
        }
        taximeter.setStatements(statements);
        currentTariff = TaximeterCalcMethod.adaptTariff(currentTariff,currentOrder);
        currentZone = TaximeterCalcMethod.adaptTariffZone(currentZone,currentOrder);
        taximeter.setCurrentStatement(currentStatement);
        taximeter.setTariffAndZone(currentTariff, currentZone);
        return taximeter;
    }
}
