/*
 * Holds the variables in one list whose order is the record order. Lookups by index read the list
 * directly, while lookups by name or role scan it from the start and return the first match.
 * Serialization writes the count and then each variable; readObject replaces the whole list with
 * variables read back in the same order.
 */
package com.qualara.ac.acmetadata;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The variables of the data, in record order.
 */
public class VarList implements ACSerializable, Iterable<Variable> {

  /**
   * The only state of the list, and its order gives the index used by getVar(int) and returned by
   * indexOf.
   */
  private List<Variable> vars = new ArrayList<Variable>();

  public VarList() {
  }

  /**
   * The given variables are added to this list, so later adding or removing elements in the
   * argument list does not change this one.
   */
  public VarList(List<Variable> vars) {
    this.vars.addAll(vars);
  }

  public void addVar(Variable var) {
    vars.add(var);
  }

  public int size() {
    return vars.size();
  }

  public Variable getVar(int index) {
    return vars.get(index);
  }

  /**
   * @return the variable of that name, or null
   */
  public Variable getVar(String name) {
    int index = indexOf(name);
    return index < 0 ? null : vars.get(index);
  }

  /**
   * @return the index of the variable of that name, or -1
   */
  public int indexOf(String name) {
    // The scan uses exact, case-sensitive equals, and if two variables share a name the earlier
    // one wins.
    for (int i = 0; i < vars.size(); i++) {
      if (vars.get(i).getName().equals(name)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * @return the index of the first target variable, or -1
   */
  public int indexOfTarget() {
    // A variable with role Both counts as a target here and is also returned by the input queries.
    for (int i = 0; i < vars.size(); i++) {
      if (vars.get(i).isTarget()) {
        return i;
      }
    }
    return -1;
  }

  /**
   * @return the first target variable, or null
   */
  public Variable getTarget() {
    int index = indexOfTarget();
    return index < 0 ? null : vars.get(index);
  }

  public List<Integer> indexesOfInputs() {
    List<Integer> result = new ArrayList<Integer>();
    for (int i = 0; i < vars.size(); i++) {
      if (vars.get(i).isInput()) {
        result.add(i);
      }
    }
    return result;
  }

  public List<Variable> getInputs() {
    List<Variable> result = new ArrayList<Variable>();
    for (Variable var : vars) {
      if (var.isInput()) {
        result.add(var);
      }
    }
    return result;
  }

  @Override
  public Iterator<Variable> iterator() {
    return vars.iterator();
  }

  @Override
  public void writeObject(DataOutput out) throws IOException {
    // The format is the count and then each variable's own encoding, which readObject reads back
    // in the same order.
    out.writeInt(vars.size());
    for (Variable var : vars) {
      var.writeObject(out);
    }
  }

  @Override
  public Object readObject(DataInput in) throws IOException {
    int n = in.readInt();
    // This assigns a new list rather than appending, so reading into a used list drops the
    // variables it held.
    vars = new ArrayList<Variable>(n);
    for (int i = 0; i < n; i++) {
      // Variable.writeObject does not write the summary, so each variable read back has a null
      // summary.
      Variable var = new Variable();
      var.readObject(in);
      vars.add(var);
    }
    return this;
  }
}
