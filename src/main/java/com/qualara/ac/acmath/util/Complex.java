package com.qualara.ac.acmath.util;

/**
 * A complex number; add and assign change this number.
 */
public class Complex {

  private double re;
  private double im;

  public Complex() {
  }

  public Complex(double re) {
    this(re, 0.0);
  }

  public Complex(double re, double im) {
    this.re = re;
    this.im = im;
  }

  public double real() {
    return re;
  }

  public double imag() {
    return im;
  }

  /**
   * Set this number to other
   */
  public Complex assign(Complex other) {
    re = other.re;
    im = other.im;
    return this;
  }

  /**
   * Add other to this number
   */
  public Complex add(Complex other) {
    re += other.re;
    im += other.im;
    return this;
  }

  /**
   * @return the product a * b as a new number
   */
  public static Complex mul(Complex a, Complex b) {
    return new Complex(a.re * b.re - a.im * b.im, a.re * b.im + a.im * b.re);
  }

  @Override
  public String toString() {
    return "(" + re + ", " + im + ")";
  }
}
