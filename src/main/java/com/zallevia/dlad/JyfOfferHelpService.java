package com.zallevia.dlad;

import com.lorlador.LorladorOfferHelpService;

/**
 * 继承LorladorOfferHelpService
 *
 */
public class JyfOfferHelpService extends LorladorOfferHelpService {


}
