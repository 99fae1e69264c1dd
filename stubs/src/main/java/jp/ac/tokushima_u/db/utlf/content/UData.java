// Replacement for the absent jp.ac.tokushima_u library: a binary leaf of UTLF content with its MIME type.
// Written from its callers.
package jp.ac.tokushima_u.db.utlf.content;

import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

public class UData extends UObject {
  byte[] data;
  String dataType;

  public UData(byte[] d) {
    data = d == null ? new byte[0] : d;
  }

  public byte[] getData() {
    return data;
  }

  public String getDataType() {
    return dataType;
  }

  public void setDataType(String t) {
    dataType = t;
  }

  /** The data in Base64. */
  @Override
  public String getText() {
    return Base64.getEncoder().encodeToString(data);
  }

  @Override
  int rank() {
    return 7;
  }

  @Override
  public UObject duplicate() {
    UData d = copyAttributes(new UData(data.clone()));
    d.dataType = dataType;
    return d;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof UData && Arrays.equals(((UData)o).data, data)
        && Objects.equals(((UData)o).dataType, dataType);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(data);
  }
}
