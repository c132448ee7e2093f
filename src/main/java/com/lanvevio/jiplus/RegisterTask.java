/*
 * Executor-side step of knob registration. It verifies the binder's interface descriptor, calls
 * registerKnobKeyEvent with the session's config and callback, and posts a RegisterResultTask
 * carrying null on success or the exception's simple class name.
 */
package com.lanvevio.jiplus;

class RegisterTask implements Runnable {
    final KnobKeyServerBinder owner;
    final KnobKeyServerBinder.ServiceSession session;

    RegisterTask(KnobKeyServerBinder outer, KnobKeyServerBinder.ServiceSession session) {
        this.owner = outer;
        this.session = session;
    }

    @Override
    public void run() {
        String error = null;
        try {
            // Only register with a binder that is really the key server interface.
            if (!"com.alnovia.auto.keyserver.export.IKeyServerInterface".equals(session.service.asBinder().getInterfaceDescriptor())) {
                throw new IllegalStateException("descriptor");
            }
            RegisterTask.this.session.service.registerKnobKeyEvent(
                    RegisterTask.this.session.config,
                    RegisterTask.this.session.eventCallback);
        } catch (Exception exception) {
            error = exception.getClass().getSimpleName();
        }
        // The result is posted even on failure, so the registering flag is always cleared.
        owner.mainHandler.post(new RegisterResultTask(this, error));
    }
}
