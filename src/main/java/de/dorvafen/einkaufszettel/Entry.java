/*
 * Holds one serializable shopping list item: product text, a whole and a fractional quantity,
 * price, category, unit, checked state, timestamp and an offline flag. quantity and
 * decimalQuantity are kept in step. setDecimalQuantity writes both. getDecimalQuantity and
 * toString reset the fraction to quantity when its whole part no longer matches, so setQuantity on
 * its own drops the fraction. compareEntry checks the fields for equality, with checked state as
 * an option, and toString builds the display label.
 */
package de.dorvafen.einkaufszettel;

import java.io.Serializable;

public class Entry implements Serializable {
    public String product;
    public int quantity;
    public float decimalQuantity;
    public float price = 0;
    public int category;
    public boolean checked = false;
    public String unit;
    public long mTimeStamp;
    public boolean wasAddedOffline;

    /**
     * Defaults are category 1, unit "x", not offline and timestamp 0. product stays null, and
     * compareEntry calls equals on it, so product must be set before comparing.
     */
    Entry() {
        this.category = 1;
        this.unit = "x"; //default unit is 'x' = times
        this.wasAddedOffline = false;
        this.mTimeStamp = 0;
    }

    Entry(String text, float number) {
        this();
        this.product = text;
        this.decimalQuantity = number;
        // The cast truncates toward zero: 2.7 gives quantity 2 and -1.5 gives -1, while
        // decimalQuantity keeps the full value.
        this.quantity = (int)number;
    }

    public void setDecimalQuantity(float dQuantity){
        this.decimalQuantity = dQuantity;
        this.setQuantity((int)dQuantity);
    }

    public int getCategory() {
        return category;
    }

    public float getDecimalQuantity() {
        // Example: decimalQuantity 2.5 followed by setQuantity(3) gives (int)2.5 = 2, which
        // differs from 3, so decimalQuantity becomes 3.0. setQuantity(2) keeps 2.5.
        if((int)decimalQuantity != quantity) {
            decimalQuantity = quantity;
        }
        return decimalQuantity;
    }

    public float getPrice() {
        return price;
    }

    public String getProduct() {
        return product;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getUnit() {
        return unit;
    }

    public long getmTimeStamp() {
        return mTimeStamp;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isWasAddedOffline() {
        return wasAddedOffline;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setPrice(float price) {
        // The price is cut to two decimals by truncation, not rounding: 3.999 becomes (int)399.9 =
        // 399, then 3.99.
        this.price = (int)(price * 100) / 100f;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setWasAddedOffline(boolean wasAddedOffline) {
        this.wasAddedOffline = wasAddedOffline;
    }

    public void setmTimeStamp(long mTimeStamp) {
        this.mTimeStamp = mTimeStamp;
    }

    public void toggleChecked(){
        checked = !checked;
    }

    boolean compareEntry(Entry entry, boolean includeCheck){
        if(includeCheck){
            // With includeCheck, matching fields are not enough; the two checks below together
            // require both entries to be checked or both unchecked. product and unit must be
            // non-null on this entry.
            if(this.product.equals(entry.product) && this.quantity == entry.quantity && this.decimalQuantity == entry.decimalQuantity && this.price == entry.price && this.category == entry.category && this.unit.equals(entry.unit)){
                if(this.checked && entry.checked){
                    return true;
                }
                return !this.checked && !entry.checked;
            }

            return false;
        }else{
            return this.product.equals(entry.product) && this.quantity == entry.quantity && this.decimalQuantity == entry.decimalQuantity && this.price == entry.price && this.category == entry.category && this.unit.equals(entry.unit);
        }
    }

    public String toString(){
        //If this.quantity gets changed, without using setDecimalQuantity, the decimal one needs to be manually updated:
        if((int)decimalQuantity != quantity) {
            decimalQuantity = quantity;
        }
        // A zero quantity is shown as 1 and also stored as 1 in both fields, so calling toString
        // changes the entry.
        if(decimalQuantity == 0f) setDecimalQuantity(1f);
        // Example: quantity 1 with unit "x" and product "Milk" gives just "Milk".
        if(decimalQuantity == 1f && this.unit.equals("x")){//Special case both values are 1; single number can be omitted
            return product;

            //Special case: Decimal number without digits; display without decimal digits:
        }else if((decimalQuantity - (int)decimalQuantity) == 0f) {
            // A whole value prints without ".0": 3.0 with unit "kg" gives "3kg Milk". A fraction
            // such as 2.5 with unit "l" goes through Float.toString and gives "2.5l Milk".
            return Integer.toString((int)decimalQuantity) + unit + " " + product;

            //Normal case: quantity with unit:
        }else{
            return Float.toString(decimalQuantity) + unit + " " + product;
        }
    }
}
