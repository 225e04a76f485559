/*
 * Rebuilds the taximeter from a server snapshot. It saves the waiting minutes on the order,
 * converts each statement into a StatementState with running totals, and applies the result to the
 * app's taximeter through TaximeterState.initTaximeter, keeping the taximeter's current status.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.socket.data.TaximeterData;
import com.cynorio.socket.data.TaximeterStatementData;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.taximeter.state.StatementState;
import com.cynorio.taximeter.state.TaximeterState;

import java.util.ArrayList;
import java.util.List;

public class PullTaximeterStateHandler extends AbstractPacketHandler<TaximeterData> {

    public PullTaximeterStateHandler(App app) {
        super(app, TaximeterData.class);
    }

    @Override
    public void handle(TaximeterData data) {
        // A null or empty statement list leaves both the order and the taximeter untouched,
        // including the wait time.
        if (data.statements == null || data.statements.isEmpty())
            return;

        Order order = Order.getOrderById(data.orderId);

        // The wait time is saved only when the order exists locally; the taximeter is rebuilt
        // either way.
        if (order != null) {
            order.waitTime = data.waitingMinutes;
            order.save(false);
        }

        Taximeter taximeter = app.getTaximeter();

        TaximeterState taximeterState = new TaximeterState();

        // The status is copied from the live taximeter, not taken from the packet, so restoring
        // keeps the current status.
        taximeterState.status = taximeter.getStatus();

        List<StatementState> statementStates = new ArrayList<>();

        // Each statement records the totals of the statements before it, as Taximeter.addStatement
        // does, e.g. distances 3.0, 2.5 and 1.0 give previous values 0, 3.0 and 5.5.
        double prevDist = 0, prevPaidDist = 0;
        // Time totals are ints and are added only after each statement is stored, so the first
        // statement always gets zero totals; times 120 and 45 give previous times 0 and 120.
        int prevTime = 0, prevPaidTime = 0;

        for (TaximeterStatementData s : data.statements) {
            StatementState statement = new StatementState();
            statement.distance = s.distance;
            statement.paidDistance = s.paidDistance;
            statement.time = s.time;
            statement.paidTime = s.paidTime;
            statement.tariff = s.tariff;
            statement.zone = s.tariffZone;
            statement.previousDistance = prevDist;
            statement.previousPaidDistance = prevPaidDist;
            statement.previousTime = prevTime;
            statement.previousPaidTime = prevPaidTime;
            statementStates.add(statement);
            prevDist += statement.distance;
            prevPaidDist += statement.paidDistance;
            prevTime += statement.time;
            prevPaidTime += statement.paidTime;
        }
        taximeterState.statementStates = statementStates;
        // Called only after every statement has its totals, so the taximeter receives the complete
        // list at once.
        taximeterState.initTaximeter(taximeter);
    }
}
