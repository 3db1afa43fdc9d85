// Stand-in for Media3's HlsDataSourceFactory: the data source for one kind of HLS request
// (C.DATA_TYPE_*: 1 media segment, 2 initialization segment, 4 manifest, ...).
package selector;

import source.Source;

public interface SourceSelector {
    Source create(int dataType);
}
