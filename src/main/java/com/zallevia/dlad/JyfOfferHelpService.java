package com.zallevia.dlad;

import com.lorlador.LorladorOfferHelpService;

/**
 * 继承DianleOfferHelpService
 *
 */
public class JyfOfferHelpService extends LorladorOfferHelpService {


}
