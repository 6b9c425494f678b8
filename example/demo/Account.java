/*
 * A small account whose constructor parameter, deposit amount and owner getter carry constraint
 * annotations. Main makes a valid deposit and prints the balance, then deposits zero, which breaks
 * the @Min(1) rule once the class has been woven.
 */
package demo;

import jp.dorlalix.assertion.constraints.Min;
import jp.dorlalix.assertion.constraints.NotNull;

public class Account {

    private final String owner;
    private long balance;

    public Account(@NotNull String owner) {
        this.owner = owner;
    }

    public void deposit(@Min(1) long amount) {
        balance += amount;
    }

    @NotNull
    public String getOwner() {
        return owner;
    }

    public static void main(String[] args) {
        Account account = new Account("alice");
        account.deposit(100);
        System.out.println(account.getOwner() + " has " + account.balance);
        account.deposit(0); // the woven check throws here
    }
}
