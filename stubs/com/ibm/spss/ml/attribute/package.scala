// Stand-in for the outside library com.ibm.spss.ml.attribute, which no registry serves.
// It hands every call on to Spark ML's org.apache.spark.ml.attribute classes and adds only
// what DataFrameImplicits calls and Spark ML does not hold: reading the attribute of a field of
// any data type, and withOrdinal.
package com.ibm.spss.ml

import org.apache.spark.ml.{attribute => sparkml}
import org.apache.spark.sql.types.{DoubleType, MetadataBuilder, StructField}

package object attribute {
  type Attribute = sparkml.Attribute
  val UnresolvedAttribute = sparkml.UnresolvedAttribute
  type NominalAttribute = sparkml.NominalAttribute
  val NominalAttribute = sparkml.NominalAttribute
  type NumericAttribute = sparkml.NumericAttribute
  val NumericAttribute = sparkml.NumericAttribute
  type BinaryAttribute = sparkml.BinaryAttribute
  val BinaryAttribute = sparkml.BinaryAttribute

  object Attribute {
    /** The attribute kept in a field's metadata, named after the field; Spark ML reads numeric fields only. */
    def fromStructField(field: StructField): Attribute = sparkml.Attribute.fromStructField(field.copy(dataType = DoubleType))
  }

  /** A nominal attribute marked as ordinal. */
  implicit class OrdinalNominalAttribute(val attr: NominalAttribute) extends AnyVal {
    def withOrdinal: NominalAttribute = {
      val ml = new MetadataBuilder().withMetadata(attr.toMetadata().getMetadata("ml_attr")).putBoolean("ord", true).build()
      val field = StructField(attr.name.getOrElse(""), DoubleType, metadata = new MetadataBuilder().putMetadata("ml_attr", ml).build())
      Attribute.fromStructField(field).asInstanceOf[NominalAttribute]
    }
  }
}
