/*
 * Routes data-binding lookups to the application package's mapper, merged through
 * MergedDataBinderMapper.
 */
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new dk.melnetix.eReolen.DataBinderMapperImpl());
  }
}
