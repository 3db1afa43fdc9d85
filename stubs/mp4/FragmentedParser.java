// Stand-in for Media3's FragmentedMp4Extractor (ExoPlayer), called members only.
// Only its CEA caption outputs are named: CallbackDispatcher hands them the captions of the SEI
// messages the extractor queues.
package mp4;

import extractor.CaptionUtil;

public final class FragmentedParser {
    public CaptionUtil.Output[] captionOutputs = new CaptionUtil.Output[0];
}
