/*
 * Holds a name and four independent boolean flags, two for a left side and two for a right side,
 * all false when the object is created. The flags are public fields and also have getter and
 * setter pairs, so both routes read and write the same state. The name stays null until setName is
 * called.
 */
package com.dallelor.pamu.bean;

public class BlueUIBean {
    public boolean leftIsChecked1 = false;
    public boolean leftIsChecked2 = false;
    public boolean rightIsChecked1 = false;
    public boolean rightIsChecked2 = false;
    private String name;

    public boolean isRightIsChecked2() {
        return rightIsChecked2;
    }

    public void setRightIsChecked2(boolean rightIsChecked2) {
        this.rightIsChecked2 = rightIsChecked2;
    }

    public boolean isRightIsChecked1() {
        return rightIsChecked1;
    }

    public void setRightIsChecked1(boolean rightIsChecked1) {
        this.rightIsChecked1 = rightIsChecked1;
    }

    public boolean isLeftIsChecked2() {
        return leftIsChecked2;
    }

    public void setLeftIsChecked2(boolean leftIsChecked2) {
        this.leftIsChecked2 = leftIsChecked2;
    }

    public boolean isLeftIsChecked1() {
        return leftIsChecked1;
    }

    public void setLeftIsChecked1(boolean leftIsChecked1) {
        this.leftIsChecked1 = leftIsChecked1;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
