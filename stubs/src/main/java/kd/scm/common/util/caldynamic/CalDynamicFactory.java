// Replacement for the supply-chain common library (kd.scm.common): the calculator of a row's amounts. A row's price is
// its actual price (actprice) or else its price; amount = qty x price, tax = amount x taxrate / 100, taxamount =
// amount + tax. A row with only a tax-included price (acttaxprice or taxprice) goes the other way: taxamount =
// qty x that price, amount = taxamount / (1 + taxrate / 100). Amounts have 2 decimals. The bill's totals are
// sumqty, sumamount, sumtax and sumtaxamount.
package kd.scm.common.util.caldynamic;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class CalDynamicFactory {
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    public ICalDynamic createCal() {
        return new ICalDynamic() {
            @Override
            public void proChanged(DynamicObject bill, String entryKey, String property, int rowIndex) {
                calRow(bill.getDynamicObjectCollection(entryKey).get(rowIndex));
            }

            @Override
            public void calSum(DynamicObject bill, String entryKey) {
                String[] fields = {"qty", "amount", "tax", "taxamount"};
                for (String field : fields) {
                    BigDecimal sum = BigDecimal.ZERO;
                    for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                        sum = sum.add(row.getBigDecimal(field));
                    }
                    bill.set("sum" + field, sum);
                }
            }
        };
    }

    private static void calRow(DynamicObject row) {
        BigDecimal qty = row.getBigDecimal("qty");
        BigDecimal rate = BigDecimal.ONE.add(row.getBigDecimal("taxrate").divide(HUNDRED, 10, RoundingMode.HALF_UP));
        BigDecimal price = nonZero(row.getBigDecimal("actprice"), row.getBigDecimal("price"));
        BigDecimal amount;
        BigDecimal taxAmount;
        if (price.signum() == 0) {
            taxAmount = qty.multiply(nonZero(row.getBigDecimal("acttaxprice"), row.getBigDecimal("taxprice")))
                    .setScale(2, RoundingMode.HALF_UP);
            amount = taxAmount.divide(rate, 2, RoundingMode.HALF_UP);
        } else {
            amount = qty.multiply(price).setScale(2, RoundingMode.HALF_UP);
            taxAmount = amount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
        }
        row.set("amount", amount);
        row.set("tax", taxAmount.subtract(amount));
        row.set("taxamount", taxAmount);
    }

    private static BigDecimal nonZero(BigDecimal first, BigDecimal second) {
        return first.signum() != 0 ? first : second;
    }
}
