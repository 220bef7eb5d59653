package androidx.databinding;

/**
 * As the data-binding generator writes it: DataBindingUtil creates this class by name and it hands
 * on to the app's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    // The app's own mapper knows its layouts; this one only merges it in.
    addMapper(new com.obnerex.community.DataBinderMapperImpl());
  }
}
