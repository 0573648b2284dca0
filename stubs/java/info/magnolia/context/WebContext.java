// Stand-in for Magnolia's WebContext.
package info.magnolia.context;

import info.magnolia.cms.security.User;

import javax.servlet.http.HttpServletRequest;

import lombok.*;

/**
 * A class holding only a request and a user; Magnolia's WebContext is an interface.
 */
@Getter
@AllArgsConstructor
public class WebContext {

    private final HttpServletRequest request;
    private final User user;
}
