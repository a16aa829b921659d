/*
 * A balance calculator of a book (org and book type): calculate takes in the book's logs not yet
 * calculated and says how many it took (0: none left); reCalculate rebuilds the balances of one
 * period from the calculated logs.
 */
package kd.fi.gl.balance;

public interface ICalculator {

    int calculate(long orgId, long bookTypeId);

    void reCalculate(long orgId, long bookTypeId, long periodId);
}
