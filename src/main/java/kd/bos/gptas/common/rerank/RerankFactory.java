/*
 * Creates the RerankService selected by a rerank number string.
 */
package kd.bos.gptas.common.rerank;

import kd.bos.gptas.api.RerankService;

public interface RerankFactory {

    RerankService getRerankService(String rerankNumber);
}
