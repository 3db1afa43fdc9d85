// Stand-in for Media3's SeiReader (ExoPlayer), called members only.
// Only its caption outputs are named: CallbackDispatcher hands them the captions of the SEI
// messages a transport-stream video reader queues.
package ts;

import extractor.CaptionUtil;

public final class SeiParser {
    public CaptionUtil.Output[] outputs = new CaptionUtil.Output[0];
}
